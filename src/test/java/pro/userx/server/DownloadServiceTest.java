/*
 * Runs DownloadService under Robolectric and checks everything it leaves in the "userx"
 * preferences. With StandInServer.API_KEY, the whole config gets stored and configLoaded becomes
 * true. With an unknown key, only configLoaded false is added beside the key. Each test seeds the
 * preferences, calls download(), then compares the full preference map.
 */
package pro.userx.server;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ru.evlarix.evlarix.AppHost;
import standin.StandInServer;

/** DownloadService against the stand-in console: the config it asks with its Api-Key. */
@RunWith(AppHost.Runner.class)
public class DownloadServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("userx", Context.MODE_PRIVATE);

    @Test
    public void storesTheConfigOfTheConsole() throws Exception {
        prefs.edit().putString("apiKey", StandInServer.API_KEY).apply();

        download();

        Map<String, Object> expected = new HashMap<>();
        expected.put("apiKey", StandInServer.API_KEY);
        expected.put("allowSaveVideo", false);
        // This is a Long because the map equality compares boxed values, and an Integer 30000
        // would not equal a stored Long.
        expected.put("maxSessionIdleMillis", 30000L);
        expected.put("fps", 1);
        expected.put("sendingMethod", "ANY");
        expected.put("crashlyticsEnabled", false);
        expected.put("googleAnalyticsEnabled", false);
        expected.put("needToUploadAppIcon", false);
        expected.put("allowRecordSession", true);
        expected.put("configLoaded", true);
        assertEquals(expected, prefs.getAll());
    }

    @Test
    public void errorStatusMarksTheConfigNotLoaded() throws Exception {
        // configLoaded starts true, so the test shows that the error status resets it.
        prefs.edit().putString("apiKey", "unknown-key").putBoolean("configLoaded", true).apply();

        download();

        Map<String, Object> expected = new HashMap<>();
        expected.put("apiKey", "unknown-key");
        expected.put("configLoaded", false);
        // None of the config keys may appear after a failed download.
        assertEquals(expected, prefs.getAll());
    }

    /** Starts the declared service with an intent and waits until its worker has handled it. */
    private void download() throws Exception {
        // The flags are 0 and the start id is 1, so the intent is delivered as one normal start.
        ServiceController<DownloadService> service =
                Robolectric.buildService(DownloadService.class, new Intent(app, DownloadService.class)).create().startCommand(0, 1);
        // This loop stops as soon as the service stops itself, or after 600 rounds of settle(100).
        for (int i = 0; i < 600 && !shadowOf(service.get()).isStoppedBySelf(); i++) AppHost.settle(100);
        service.destroy();
    }
}
