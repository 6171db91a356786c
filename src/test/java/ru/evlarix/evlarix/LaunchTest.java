/*
 * Tests what launching MainActivity shows and loads, under Robolectric. The first test stores one
 * FM station as a favourite and in the history, then launches. It polls until RadioService's
 * static city and genre lists fill, then checks the battery-optimisation dialog, the tab titles,
 * the bars, the count labels, the FM history strip and the cached genres. Last, it checks that
 * destroying the activity releases one Wi-Fi lock and the CPU wake lock. The second test stops
 * StandInServer to get error toasts. Both tests go through launch(), which resets static state
 * that outlives each activity.
 */
package ru.evlarix.evlarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import ru.evlarix.evlarix.data.RadioStation;
import ru.evlarix.evlarix.view.SmartTabsCustom.SmartTabLayoutCustom;
import standin.StandInServer;

/** J1: launching MainActivity loads cities, genres, favourites and history and shows the selector. */
@RunWith(AppHost.Runner.class)
public class LaunchTest {
    /**
     * Kept from the last launch() so the first test can drive the activity through pause, stop and
     * destroy at its end.
     */
    private ActivityController<MainActivity> launched;

    @Test
    public void launchShowsSelectorWithTabsBarsAndLoadedLists() throws Exception {
        // one FM favourite and one FM station in the history, stored before the launch
        RadioStation station = new RadioStation(101, 1, "Столица FM", "https://streamhub.example/stream/stolica.mp3",
                106.2f, "https://stations.example/upload/cache/stolica_70x70.png", new int[]{2, 5}, false);
        // These calls store the station before launch. launch() then empties the in-memory lists,
        // so the "(1)" tab counts and the "1" labels below can only come from what is stored here.
        RadioApp.setStationFav(RadioApp.getInstance(), station, true);
        RadioService.recentStations = new ArrayList<>();
        RadioService.recentStations.add(station);
        RadioApp.storeRecentStations();

        MainActivity main = launch();
        // Read right after launch, so it is the wake lock acquired during start; the last
        // assertion checks it has been released.
        PowerManager.WakeLock cpu = ShadowPowerManager.getLatestWakeLock();
        // Polls at most 50 times 100 ms, stopping early once both lists are non-empty.
        for (int i = 0; i < 50 && (RadioService.citiesList.isEmpty() || RadioService.genresList.isEmpty()); i++)
            AppHost.settle(100);

        // the battery-optimisation request, after its explanation
        AlertDialog battery = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Предоставьте разрешение", shadowOf(battery).getTitle().toString());
        // The click posts work, so settle runs it before the started activity's intent is read.
        battery.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(100);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(main).getNextStartedActivity().getAction());

        SmartTabLayoutCustom tabs = (SmartTabLayoutCustom) main.findViewById(R.id.selectorViewPagerTab);
        String[] titles = {"Радиостанции", "История (1)", "Избранное (1)", "Жанры", "Города", "Цветовые темы", "О проекте"};
        // Titles checked by index: index 1 (history) and index 2 (favourites) carry the counts of
        // the one stored station.
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) tabs.getTabAt(i)).getText().toString());
        assertTrue(main.findViewById(R.id.fmBar).isShown());
        assertTrue(main.findViewById(R.id.inetBar).isShown());
        assertTrue(main.findViewById(R.id.abroadBar).isShown());
        assertEquals("1", ((TextView) main.findViewById(R.id.fmFavCountLabel)).getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.fmRecentCountLabel)).getText().toString());
        // An empty string rather than "0", since no internet station was stored.
        assertEquals("", ((TextView) main.findViewById(R.id.inetFavCountLabel)).getText().toString());

        // the FM history strip shows the stored station
        main.findViewById(R.id.fmClock).performClick();
        AppHost.settle(100);
        // One item: the single station put in the history before launch.
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.fmScroll)).getAdapter().getItemCount());

        // cities and genres from the stand-in; genres cached in the "genres" preference
        assertEquals(3, RadioService.citiesList.size());
        assertEquals("Москва", RadioApp.getInstance().loadCurrentCity().getName());
        assertTrue(RadioService.genresList.size() > 1);
        // The genres are cached as JSON text in the "ru.evlarix" preference file; the message
        // argument prints that text if the check fails.
        String cached = main.getSharedPreferences("ru.evlarix", Context.MODE_PRIVATE).getString("genres", "");
        assertTrue(cached, cached.contains("\"name\":\"Поп\""));

        // closing the app lets Wi-Fi and the CPU sleep again
        ShadowWifiManager wifi = shadowOf((WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        // Counted before destroy so the check is relative: exactly one lock is released, whatever
        // else holds one.
        int wifiLocks = wifi.getActiveLockCount();
        launched.pause().stop().destroy();
        assertEquals(wifiLocks - 1, wifi.getActiveLockCount());
        assertFalse(cpu.isHeld());
    }

    @Test
    public void networkFailureShowsErrorToasts() throws Exception {
        // The finally block restarts the server even when an assertion throws, because later tests
        // use it.
        StandInServer.stop();
        try {
            MainActivity main = launch();
            // Waits, in at most 50 steps, for the two error toasts checked next.
            for (int i = 0; i < 50 && ShadowToast.shownToastCount() < 2; i++) AppHost.settle(100);
            assertTrue(ShadowToast.showedToast(main.getString(R.string.error_get_cities)));
            assertTrue(ShadowToast.showedToast(main.getString(R.string.error_network)));
            // The FM bar stays visible even though nothing loaded.
            assertEquals(View.VISIBLE, main.findViewById(R.id.fmBar).getVisibility());
        } finally {
            StandInServer.start();
        }
    }

    /** Launches MainActivity with the app's shared lists and modes as on a fresh start. */
    private MainActivity launch() throws Exception {
        // These statics outlive activities within one process, so each launch starts from empty
        // lists, no station and type 0 for every mode.
        RadioService.citiesList = new ArrayList<>();
        RadioService.genresList = new ArrayList<>();
        RadioService.recentStations = new ArrayList<>();
        RadioService.favStations = new ArrayList<>();
        RadioService.theStation = null;
        RadioApp.currentMediaType = RadioApp.currentFMType = RadioApp.currentInetType = RadioApp.currentAbroadType = 0;
        // setup() takes the activity through create, start and resume; settle(500) then runs work
        // that those steps posted.
        launched = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.settle(500);
        return launched.get();
    }
}
