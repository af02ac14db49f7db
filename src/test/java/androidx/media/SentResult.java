package androidx.media;

/** Keeps what onLoadChildren sends (Result's constructor and onResultSent are package-private). */
public class SentResult<T> extends MediaBrowserServiceCompat.Result<T> {
    public T sent;

    public SentResult() {
        super("test");
    }

    @Override
    void onResultSent(T result) {
        sent = result;
    }
}
