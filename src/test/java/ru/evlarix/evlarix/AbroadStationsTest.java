/*
 * Exercises the abroad screen, opened from the main selector on a fixed 360×640 dp screen. The
 * grid test picks countries through the flag strip and the map markers. It checks the country
 * label, the station rows and their EventBus registration, play requests, the clock, and the jump
 * to the FM grid. A second test serves an empty station list and presses the random button. The
 * list test switches to the list view in SettingsActivity and checks the section rows, flag
 * scrolling, and the play/stop toggle. openAbroad must run first: it sets the activity field that
 * the text helper reads.
 */
package ru.evlarix.evlarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextClock;
import android.widget.TextView;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.evlarix.evlarix.data.Abroad;
import ru.evlarix.evlarix.fragments.AbroadGridFragment;

/**
 * Abroad stations (getAbroad?getRadios) by country: the map grid with markers and flags, and the
 * sectioned list with its flag strip.
 */
@RunWith(AppHost.Runner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AbroadStationsTest {

    /**
     * Set by openAbroad; text reads its views here.
     */
    private MainActivity activity;

    @Before
    public void freshProcess() {
        // These statics outlive a test. Clearing them starts each test with no playing station and
        // abroad mode 0, which opens the grid here.
        RadioService.theStation = null;
        RadioApp.currentAbroadType = 0;
    }

    @After
    public void stopPlayer() throws Exception {
        // Stops whatever a test started and settles so the stop is handled before the next test.
        RadioApp.getInstance().stopRadio();
        AppHost.settle(100);
    }

    @Test
    public void gridMapAndFlagsSelectCountryWhoseStationsPlay() throws Exception {
        openAbroad();

        ViewGroup map = (ViewGroup) activity.findViewById(R.id.map_container);
        List<Object> markers = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++)
            if (map.getChildAt(i).getTag() != null) markers.add(map.getChildAt(i).getTag());
        // Map children with a tag are the markers; in child order they must equal Abroad.keys.
        assertEquals(new ArrayList<Object>(Abroad.keys), markers);

        // The flag tagged 199 selects the country whose label and single station are asserted
        // next.
        activity.findViewById(R.id.abroad_grid_flags_list).findViewWithTag(199).performClick();
        AppHost.settle(100);
        assertEquals("Великобритания", text(R.id.bottom_country_label));
        RecyclerView stations = (RecyclerView) activity.findViewById(R.id.abroad_grid_stations_list);
        assertEquals(Arrays.asList("London Pulse"), labels(stations));
        Object london = stations.getChildViewHolder(stations.getChildAt(0));
        // The view holder of the shown station row is registered on the EventBus.
        assertTrue(EventBus.getDefault().isRegistered(london));

        map.findViewWithTag(200).performClick();
        AppHost.settle(100);
        assertEquals("Германия", text(R.id.bottom_country_label));
        assertEquals(Arrays.asList("Bayern Welle", "Rhein Radio"), labels(stations));
        // the rows of the country left no longer take the player's events, those shown do
        assertFalse(EventBus.getDefault().isRegistered(london));
        assertTrue(EventBus.getDefault().isRegistered(stations.getChildViewHolder(stations.getChildAt(0))));

        // row returns the row's container view, which takes the click.
        row(stations, "Rhein Radio").performClick();
        assertEquals(5002, RadioService.theStation.id);
        // peekNextStartedService leaves the PLAY intent queued, so a later settle still delivers
        // it to RadioService.
        assertEquals(RadioService.SERVICE_ACTION_PLAY, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction());
        // the country clock follows the station once the player reports it
        TextClock clock = (TextClock) activity.findViewById(R.id.textClock);
        // Settles up to 200 times until the clock shows; its zone and country then come from the
        // playing station.
        AppHost.settleUntil(200, clock::isShown);
        assertEquals("GMT+1", clock.getTimeZone());
        assertEquals("Германия", text(R.id.currentCountry));

        // Russia leads to the FM grid
        map.findViewWithTag(214).performClick();
        AppHost.settle(100);
        assertEquals("Россия", text(R.id.bottom_country_label));
        // The grid fragment is kept so that after the switch the test can check it left the
        // EventBus.
        AbroadGridFragment grid = (AbroadGridFragment) activity.getFragmentManager().findFragmentById(R.id.fragmentFrame);
        row(stations, "Перейти на FM").performClick();
        // Waits until the FM grid container exists.
        AppHost.settleUntil(200, () -> activity.findViewById(R.id.containerFMGgrid) != null);
        assertEquals(0, RadioApp.currentMediaType);
        assertTrue(activity.findViewById(R.id.containerFMGgrid).isShown());
        // Leaving the abroad grid unregisters its fragment.
        assertFalse(EventBus.getDefault().isRegistered(grid));
    }

    @Test
    public void randomButtonWithNoStationsPlaysNothing() throws Exception {
        // The server that AppHost.Runner started, found under the system property standin.server.
        HttpServer server = (HttpServer) System.getProperties().get("standin.server");
        // This context answers getAbroad requests with an empty JSON array, so no country has
        // stations.
        HttpContext empty = server.createContext("/ajax/Radio/getAbroad", ex -> {
            byte[] body = "[]".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        try {
            openAbroad();
            activity.findViewById(R.id.secondButton).performClick();
            AppHost.settle(100);
            // With nothing to choose from, the tap must leave no station playing.
            assertNull(RadioService.theStation);
        } finally {
            // Removed in finally so the empty answer cannot reach later tests that use the same
            // server.
            server.removeContext(empty);
        }
    }

    @Test
    public void listSectionsPerCountryFlagScrollsRowsPlayAndStop() throws Exception {
        openAbroad();
        // a station of the grid plays: the list opens at its row, past the empty countries' hidden headers
        activity.findViewById(R.id.map_container).findViewWithTag(221).performClick();
        AppHost.settle(100);
        // Playing a grid station first makes it theStation, which the list opens at.
        row((RecyclerView) activity.findViewById(R.id.abroad_grid_stations_list), "Seoul Wave").performClick();
        AppHost.settle(300);
        activity.findViewById(R.id.settingsButton).performClick();
        // SettingsActivity is built from the intent the settings button started; the view mode is
        // changed by clicking the option's text.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        clickText(settings.getWindow().getDecorView(), "Списком каналов");
        // Waits until the list exists and has rows.
        AppHost.settleUntil(200, () -> activity.findViewById(R.id.abroad_list_stations) != null
                && ((ViewGroup) activity.findViewById(R.id.abroad_list_stations)).getChildCount() > 0);

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.abroad_list_stations);
        assertTrue(rows(list).contains("Seoul Wave"));

        // the first flag scrolls the list back to the top
        activity.findViewById(R.id.abroad_list_flags_list).findViewWithTag(199).performClick();
        AppHost.settle(100);
        // Only the first seven rows are compared; headers show the country name in upper case.
        assertEquals(Arrays.asList("ВЕЛИКОБРИТАНИЯ", "London Pulse", "ГЕРМАНИЯ", "Bayern Welle", "Rhein Radio", "РОССИЯ", "Перейти на FM"),
                rows(list).subList(0, 7));

        // the strip is swiped to Germany, whose flag scrolls the list to its section
        RecyclerView flags = (RecyclerView) activity.findViewById(R.id.abroad_list_flags_list);
        // Off-screen flags have no view, so the strip is scrolled to Germany's index before the
        // tag lookup.
        flags.scrollToPosition(Abroad.getIndex(200));
        AppHost.settle(100);
        flags.findViewWithTag(200).performClick();
        AppHost.settle(100);
        // The tapped country's header is now the top row of the list.
        assertEquals("ГЕРМАНИЯ", rows(list).get(0));

        // Child 1 is Germany's first station. settle has drained the earlier started services, so
        // only this click's PLAY is listed.
        assertEquals(Arrays.asList(RadioService.SERVICE_ACTION_PLAY), actionsOfClick(list.getChildAt(1)));
        assertEquals(5001, RadioService.theStation.id);
        // the player's events redraw the list; the rows have positions again after its layout
        AppHost.settle(300);
        // Up to 50 more 20-ms settles until the pending layout ends, so child 1 is again a bound
        // row.
        for (int i = 0; i < 50 && list.isLayoutRequested(); i++) AppHost.settle(20);
        // Tapping the playing station's row now asks for STOP.
        assertEquals(Arrays.asList(RadioService.SERVICE_ACTION_STOP), actionsOfClick(list.getChildAt(1)));

        // the list takes the player's events while shown, and no longer once it is closed
        AppHost.backUnsubscribes(activity, list.getAdapter());
    }

    /** Launches the app and taps "Russia TAM" on the main selector. */
    private void openAbroad() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(500);
        activity.findViewById(R.id.abroadBar).performClick();
        // Waits up to 200 settles for the flag strip to have children.
        AppHost.settleUntil(200, () -> activity.findViewById(R.id.abroad_grid_flags_list) != null
                && ((ViewGroup) activity.findViewById(R.id.abroad_grid_flags_list)).getChildCount() > 0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the view and returns the actions it sent to RadioService. */
    private static List<String> actionsOfClick(View view) {
        view.performClick();
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
            actions.add(intent.getAction());
        return actions;
    }

    private static List<String> labels(RecyclerView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.label)).getText().toString());
        return labels;
    }

    private static View row(RecyclerView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.label)).getText().toString().equals(label))
                return list.getChildAt(i).findViewById(R.id.container);
        // Failing with the label makes a missing station row show in the test report.
        throw new AssertionError("no row " + label);
    }

    /** Rows of the sectioned list on screen: country headers and station names. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView country = (TextView) list.getChildAt(i).findViewById(R.id.country_label);
            // A child with country_label is a section header; any other child is read from its
            // station label.
            rows.add((country != null ? country : (TextView) list.getChildAt(i).findViewById(R.id.label)).getText().toString());
        }
        return rows;
    }

    /** Clicks the clickable view that shows the text. */
    private static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }
}
