/*
 * Loads typefaces from the app assets and applies them to text views. Fonts are cached by name
 * behind soft references, so repeated inflations reuse one Typeface while memory allows. The
 * public method reads the name from styled attributes and passes it to the private loader.
 */
package ru.evlarix.evlarix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class UITools {

    private static final Hashtable<String, SoftReference<Typeface>> fontCache = new Hashtable<>();
    private static final String TAG = "UITools";

    public static void setCustomFont(View view, Context context, AttributeSet attrs, int[] styleAttrs, int fontNameStyleAttr) {
        // The TypedArray is recycled right after the font name is read.
        TypedArray a = context.obtainStyledAttributes(attrs, styleAttrs);
        setCustomFont(view, context, a.getString(fontNameStyleAttr));
        a.recycle();
    }

    private static boolean setCustomFont(View view, Context context, String fontNameOverride) {
        // A missing or empty name leaves the view's default font and returns false.
        if (TextUtils.isEmpty(fontNameOverride)) {
            return false;
        }

        // createFromAsset throws when the asset is missing; the error is logged and false is
        // returned.
        try {
            Typeface typeface = getFont(context, fontNameOverride);
            // A view that is not a TextView still has its font loaded but is left unchanged.
            if (view instanceof TextView) {
                ((TextView) view).setTypeface(typeface);
            }
            return true;
        } catch (Exception exception) {
            Log.e(TAG, "Could not get typeface: " + fontNameOverride, exception);
            return false;
        }
    }

    private static Typeface getFont(Context context, String name) {
        // Locking the whole lookup-and-create step keeps two threads from both creating the same
        // font, which Hashtable's per-call locking alone would allow.
        synchronized (fontCache) {

            if (fontCache.get(name) != null) {
                SoftReference<Typeface> ref = fontCache.get(name);
                // The garbage collector may clear a soft reference under memory pressure; the font
                // is then recreated, and the cache entry is replaced below.
                if (ref.get() != null) {
                    return ref.get();
                }
            }

            // Example: the name x.ttf is loaded from the asset path fonts/x.ttf.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
            fontCache.put(name, new SoftReference<>(typeface));
            return typeface;
        }
    }
}
