/*
 * Static checks on the build flavour and on whether the device is in car UI mode.
 */
package com.quarotor.branded.helper;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import com.quarotor.branded.BuildConfig;

public class Utility {
    /** True in the Radiopup build (mvn -Dflavor=radiopup). */
    public static boolean isRadiopup() {
        return BuildConfig.FLAVOR.equals("radiopup");
    }

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // True while the UI mode manager reports the car mode type, as it does after
        // enableCarMode.
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }
}
