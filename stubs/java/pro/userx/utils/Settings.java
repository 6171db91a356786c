// Stand-in for the UserX SDK's settings (pro.userx.utils.Settings), kept in SharedPreferences.
package pro.userx.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import pro.userx.server.model.response.SendingMethod;

public class Settings {

    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("userx", Context.MODE_PRIVATE);
    }

    public static String getApiKey() {
        return prefs.getString("apiKey", "");
    }

    public static String getUsid() {
        String usid = prefs.getString("usid", null);
        if (usid == null) {
            usid = UUID.randomUUID().toString();
            prefs.edit().putString("usid", usid).apply();
        }
        return usid;
    }

    public static SendingMethod getSendingMethod() {
        return SendingMethod.valueOf(prefs.getString("sendingMethod", SendingMethod.WIFI.name()));
    }

    public static void setSendingMethod(SendingMethod sendingMethod) {
        prefs.edit().putString("sendingMethod", sendingMethod.name()).apply();
    }

    public static void setAllowSaveVideo(boolean allowSaveVideo) {
        prefs.edit().putBoolean("allowSaveVideo", allowSaveVideo).apply();
    }

    public static void setMaxSessionIdleMillis(long maxSessionIdleMillis) {
        prefs.edit().putLong("maxSessionIdleMillis", maxSessionIdleMillis).apply();
    }

    public static void setFps(int fps) {
        prefs.edit().putInt("fps", fps).apply();
    }

    public static void setCrashlyticsEnabled(boolean crashlyticsEnabled) {
        prefs.edit().putBoolean("crashlyticsEnabled", crashlyticsEnabled).apply();
    }

    public static void setGoogleAnalyticsEnabled(boolean googleAnalyticsEnabled) {
        prefs.edit().putBoolean("googleAnalyticsEnabled", googleAnalyticsEnabled).apply();
    }

    public static void setNeedToUploadAppIcon(boolean needToUploadAppIcon) {
        prefs.edit().putBoolean("needToUploadAppIcon", needToUploadAppIcon).apply();
    }

    public static void setAllowRecordSession(boolean allowRecordSession) {
        prefs.edit().putBoolean("allowRecordSession", allowRecordSession).apply();
    }

    public static void setConfigLoaded(boolean configLoaded) {
        prefs.edit().putBoolean("configLoaded", configLoaded).apply();
    }
}
