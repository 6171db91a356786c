// Stand-in for the UserX SDK's logger (pro.userx.utils.Logger).
package pro.userx.utils;

import android.util.Log;

public class Logger {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logException(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t.getMessage()), t);
    }
}
