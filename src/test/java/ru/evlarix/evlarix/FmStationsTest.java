/*
 * Checks the FM stations of the launch city under Robolectric: the frequency grid opened by fmBar,
 * the list reached through SettingsActivity, and how both behave when getCityData fails. Each test
 * starts from AppHost.launchAfresh; showList repeats the grid-then-settings path, while requests
 * and nextActivity read what the app asked of RadioService and which activity it started. The
 * failure test adds its own handler for /ajax/Radio/getCityData on the HttpServer kept in the
 * system properties, changes its status through a shared array, and removes the context in
 * finally.
 */
package ru.evlarix.evlarix;

import static ru.evlarix.evlarix.AppHost.texts;
import static ru.evlarix.evlarix.AppHost.all;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextClock;
import android.widget.TextView;

import com.flyco.tablayout.SegmentTabLayout;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;



/**
 * FM stations of the current city, from the launcher: the frequency grid (selector's FM bar) and
 * the list (settings, "Списком каналов").
 */
@RunWith(AppHost.Runner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FmStationsTest {

    /**
     * Reassigned before every test by launch.
     */
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        activity = AppHost.launchAfresh();
    }

    @Test
    public void gridShowsCityStationsOnScaleAndLabelOpensStation() throws Exception {
        activity.findViewById(R.id.fmBar).performClick();
        AppHost.settle(2000);

        View grid = activity.findViewById(R.id.containerFMGgrid);
        // Grid labels show only the part before the point, as 89 for the station the list shows as
        // "89.1 FM".
        assertEquals("[89, 91, 102, 103, 105, 106]", texts(grid, R.id.freq_label).toString());
        List<View> icons = all(grid, R.id.abroadIcon);
        assertEquals(6, icons.size());
        assertEquals("Москва", text(grid, R.id.currentCity));
        TextClock clock = grid.findViewById(R.id.textClock);
        // The clock takes the city's time zone, GMT+3 for Москва; isShown also needs every parent
        // visible.
        assertEquals("GMT+3", clock.getTimeZone());
        assertTrue(clock.isShown());

        // icons in frequency order: the third is 102.5
        icons.get(2).performClick();
        // requests counts every started service with the action, so exactly one PLAY means the tap
        // sent no duplicate.
        assertEquals(1, requests(RadioService.SERVICE_ACTION_PLAY));
        AppHost.settle(500);
        // The station name is checked after the settle so the header has been updated from the
        // service.
        assertEquals("Ритм Рекорд", RadioService.theStation.name);
        assertEquals("Ритм Рекорд", text(grid, R.id.currentStation));

        ImageButton star = grid.findViewById(R.id.likeStarButton);
        star.performClick();
        assertEquals("Вы добавили в избранное Ритм Рекорд", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.like_star_red, shadowOf(star.getDrawable()).getCreatedFromResId());
        // isStationFav checks the app's own record of favourites, beyond the toast and the
        // drawable.
        assertTrue(RadioApp.isStationFav(RadioService.theStation));

        // The header's station name opens StationActivity.
        grid.findViewById(R.id.currentStation).performClick();
        assertEquals(StationActivity.class.getName(), nextActivity());

        // each tap asks once: stop the current station, then play it again
        icons.get(2).performClick();
        // A tap on the icon of the playing station sends a single STOP.
        assertEquals(1, requests(RadioService.SERVICE_ACTION_STOP));
        AppHost.settle(500);
        // After the settle, the same icon on the stopped station sends a single PLAY.
        icons.get(2).performClick();
        assertEquals(1, requests(RadioService.SERVICE_ACTION_PLAY));
    }

    @Test
    public void listRowPlaysAndOpensStationHeaderShowsCityStationClock() throws Exception {
        showList();

        View list = activity.findViewById(R.id.container_universal_list);
        // Rows follow frequency order, matching the grid labels 89, 91, 102, 103, 105, 106.
        assertEquals("[Джаз Бульвар, 1 Городское, Ритм Рекорд, Маяк Новостей, Народное Радио, Столица FM]",
                texts(list, R.id.name).toString());
        assertEquals("89.1 FM", texts(list, R.id.freq).get(0));
        assertEquals("Москва", text(list, R.id.currentCity));
        assertEquals("GMT+3", ((TextClock) list.findViewById(R.id.textClock)).getTimeZone());

        // Name index 3 is Маяк Новостей; a tap on the name both plays it and opens
        // StationActivity.
        all(list, R.id.name).get(3).performClick();
        assertEquals(1, requests(RadioService.SERVICE_ACTION_PLAY));
        assertEquals("Маяк Новостей", RadioService.theStation.name);
        assertEquals(StationActivity.class.getName(), nextActivity());
        // The header picks up the new station only after this settle, so currentStation is read
        // afterwards.
        AppHost.settle(1000);
        assertEquals("Маяк Новостей", text(list, R.id.currentStation));

        // a row takes the player's events while shown, and no longer once the list is closed
        RecyclerView rows = list.findViewById(R.id.list_view);
        AppHost.backUnsubscribes(activity, rows.getChildViewHolder(rows.getChildAt(0)));
    }

    @Test
    public void failedLoadShowsNoDataAndBackStillWorks() throws Exception {
        // The test's HttpServer is shared through system properties; the handler added here
        // answers getCityData for this test.
        HttpServer server = (HttpServer) System.getProperties().get("standin.server");
        // A one-element array lets the lambda, which needs an effectively final variable, read a
        // status the test changes later.
        int[] status = {200};
        HttpContext broken = server.createContext("/ajax/Radio/getCityData", ex -> {
            // "{}" is valid JSON with no stations, so status 200 yields the Нет данных toast.
            byte[] body = "{}".getBytes();
            // The length sent is the body's byte count, 2, with whatever status is current.
            ex.sendResponseHeaders(status[0], body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        try {
            activity.findViewById(R.id.fmBar).performClick();
            AppHost.settle(2000);
            assertEquals("Нет данных", ShadowToast.getTextOfLatestToast());
            activity.onBackPressed();
            AppHost.settle(300);
            // mainSelectorPresented is true once Back has returned to the main selector.
            assertTrue(activity.mainSelectorPresented);
            // an error status: the grid's spinner stops and Back works
            status[0] = 500;
            activity.findViewById(R.id.fmBar).performClick();
            AppHost.settle(2000);
            // After a 500 answer the grid's refresh spinner must have stopped.
            assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeFMGrid)).isRefreshing());
            activity.onBackPressed();
            AppHost.settle(300);
            assertTrue(activity.mainSelectorPresented);
            // the grid opens again over the failed load, then the list
            status[0] = 200;
            // showList clears toasts after the grid loads, so the Нет данных checked next comes
            // from the list's own load.
            showList();
            assertEquals("Нет данных", ShadowToast.getTextOfLatestToast());

            // an error status: Back works from the list (the FM view chosen last) too
            status[0] = 500;
            activity.onBackPressed();
            AppHost.settle(300);
            // fmBar reopens the FM view chosen last, the list, so its container is the one shown.
            activity.findViewById(R.id.fmBar).performClick();
            AppHost.settle(2000);
            assertTrue(activity.findViewById(R.id.container_universal_list).isShown());
            activity.onBackPressed();
            AppHost.settle(300);
            assertTrue(activity.mainSelectorPresented);
        } finally {
            // In finally, so the failing handler is removed even when an assertion fails and later
            // tests get normal answers.
            server.removeContext(broken);
        }
    }

    /** The FM grid from the selector, then settings, view "Списком каналов": the FM list. */
    private void showList() throws Exception {
        activity.findViewById(R.id.fmBar).performClick();
        AppHost.settle(2000);
        // Clearing toasts here lets callers tell a toast of the list's load from one of the
        // grid's.
        ShadowToast.reset();
        activity.findViewById(R.id.settingsButton).performClick();
        // Settings is started for a result; Robolectric records it instead of running it, so it is
        // built from that intent.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        SegmentTabLayout views = settings.findViewById(R.id.viewSettingsTab);
        ((View) views.getTitleView(1).getParent().getParent()).performClick();
        // The long settle lets the list load after the view switch.
        AppHost.settle(2000);
    }

    /** Requests with the action to RadioService since the last settle. */
    private static int requests(String action) {
        // Counts over getAllStartedServices by equals on the given action, so an intent with a
        // null action never matches.
        int n = 0;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
            if (action.equals(i.getAction())) n++;
        return n;
    }

    private static String nextActivity() {
        // Takes the next started activity off the queue, so a later call sees a later start.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(View root, int id) {
        // Casts the found view to TextView; an id not under root gives a NullPointerException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
