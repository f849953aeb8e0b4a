package app.util2;

import android.content.Context;

public class AppUtils {

    public static void init(Context context){}

    /**
     * Always returns null, so callers cannot use the result.
     */
    public static AppUtils getInstance()
    {
        return null;
    }

    public static void release()
    {
    }

    public interface Handler2 {
    }
    public interface Callback
    {
    }

    public interface Listener
    {
    }

}
