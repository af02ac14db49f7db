/*
 * Turns lock-screen notification stop and play broadcasts into the matching stop or play command
 * for StreamService, started with ContextCompat.startForegroundService, and then records a
 * streaming-player analytics event labelled "lock screen".
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {

        // A null context or intent does nothing, and any action other than the two player
        // broadcasts is ignored, so no service is started for it.
        if (context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.b100.BROADCAST_PLAYER_STOP")) {

                Intent playerIntent = new Intent(context, StreamService.class);
                playerIntent.setAction("com.quarotor.b100.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(context, playerIntent);

                // The stop broadcast is tracked as "pause", after the command has been sent.
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
            } else if (intent.getAction().equals("com.quarotor.b100.BROADCAST_PLAYER_PLAY")) {
                Intent playerIntent = new Intent(context, StreamService.class);
                playerIntent.setAction("com.quarotor.b100.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, playerIntent);

                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
            }
        }
    }
}
