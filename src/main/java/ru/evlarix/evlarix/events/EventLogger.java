/*
 * Static debug logging to Log.d under one fixed tag. The three overloads start the line
 * differently: with the sender's simple class name, with a bare title, or with the sender's
 * toString. Each adds ": message" only when the message is non-empty, and the ON constant switches
 * all three off.
 */
package ru.evlarix.evlarix.events;

import android.text.TextUtils;
import android.util.Log;

public abstract class EventLogger {
    private static final boolean ON = true;

    private static final boolean ON_LABELS = true;
    private static final boolean ON_VALUES = true;

    private static final String TAG = "develop";

    public static void log(Object sender, String title, String message) {
        if (ON) {
            // sender must not be null here, unlike in the sender-only overload, which checks for
            // it.
            StringBuilder stringBuilder = new StringBuilder(sender.getClass().getSimpleName());
            if (title != null)
                stringBuilder.append(": ").append(title);
            if (!TextUtils.isEmpty(message))
                stringBuilder.append(": ").append(message);
            Log.d(TAG, stringBuilder.toString());
        }
    }

    public static void log(String title, String message) {
        if (ON) {
            StringBuilder stringBuilder = new StringBuilder();
            if (title != null)
                stringBuilder.append(title);
            if (!TextUtils.isEmpty(message))
                stringBuilder.append(": ").append(message);
            Log.d(TAG, stringBuilder.toString());
        }
    }

    public static void log(Object sender, String message) {
        if (ON) {
            StringBuilder stringBuilder = new StringBuilder();
            // A null sender gives a line that holds only the message part, for example ": text".
            if (sender != null)
                stringBuilder.append(sender.toString());
            if (!TextUtils.isEmpty(message))
                stringBuilder.append(": ").append(message);
            Log.d(TAG, stringBuilder.toString());
        }
    }

}
