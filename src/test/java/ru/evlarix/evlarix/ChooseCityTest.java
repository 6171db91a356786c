/*
 * Checks the three ways to choose a city: the menu's city dialog, the selector's cities tab, and
 * the city list in settings. Each test starts from AppHost.launchAfresh on a fixed 360×640 dp
 * screen. assertFmGrid then checks the shown city, its frequency columns and clock zone on the FM
 * grid, and that its first station is tied to that city. The menu test also plays a Moscow station
 * first. Its choice must stop playback, reset the genre and mark exactly one city in the database.
 */
package ru.evlarix.evlarix;

import static ru.evlarix.evlarix.AppHost.all;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextClock;
import android.widget.TextView;

import com.flyco.tablayout.SegmentTabLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.evlarix.evlarix.view.SmartTabsCustom.SmartTabLayoutCustom;

/**
 * Choosing the city by each of its three paths; after each, the FM grid shows the new city's
 * stations, and the stations carry that city.
 */
@RunWith(AppHost.Runner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChooseCityTest {

    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        // Each test begins with no station, cities, favourites or recents, every genre, and the FM
        // grid as the media view.
        activity = AppHost.launchAfresh();
    }

    @Test
    public void menuDialogStopsPlayingMarksCityAndShowsItsGrid() throws Exception {
        // a Moscow station plays from the FM list (FM grid, then settings, "Списком каналов")
        activity.findViewById(R.id.fmBar).performClick();
        AppHost.settle(2000);
        SegmentTabLayout views = settings().findViewById(R.id.viewSettingsTab);
        ((View) views.getTitleView(1).getParent().getParent()).performClick();
        AppHost.settle(2000);
        // Taps the first station icon in the list, which starts a station of the current city.
        all(activity.findViewById(R.id.container_universal_list), R.id.abroadIcon).get(0).performClick();
        AppHost.settle(300);

        activity.findViewById(R.id.mainMenuButton).performClick();
        // The menu is started for a result, so its intent is taken from the for-result record.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        // The item tagged "4" opens the city dialog used next.
        menu.findViewById(R.id.menu_items).findViewWithTag("4").performClick();
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        AppHost.settle(1000);

        clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerViewChJen), "Санкт-Петербург");
        // Choosing a city clears the station and sends exactly one STOP, counted since the last
        // settle.
        assertNull(RadioService.theStation);
        assertEquals(1, requests(RadioService.SERVICE_ACTION_STOP));
        // The genre falls back to id 0.
        assertEquals(0, RadioApp.instance.getCurrentGenre().getId());
        AppHost.settle(2000);
        assertFmGrid("Санкт-Петербург", "[88, 100, 101, 102, 103]", "GMT+3");
        // Exactly one row of table_city has city_flag 1, and its _id is 2; try-with-resources
        // closes the cursor.
        try (Cursor c = RadioApp.instance.getDbHelperInstance().getReadableDatabase()
                .rawQuery("SELECT _id FROM table_city WHERE city_flag = 1", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(2, c.getInt(0));
        }
    }

    @Test
    public void selectorCitiesTabShowsCityGrid() throws Exception {
        ((SmartTabLayoutCustom) activity.findViewById(R.id.selectorViewPagerTab)).getTabAt(4).performClick();
        AppHost.settle(500);

        clickRow(activity.findViewById(R.id.cityGenreList), "Екатеринбург");
        AppHost.settle(2000);
        assertFmGrid("Екатеринбург", "[101, 103, 104, 105, 106]", "GMT+5");
    }

    @Test
    public void settingsCityListShowsCityGrid() throws Exception {
        activity.findViewById(R.id.fmBar).performClick();
        AppHost.settle(2000);

        SettingsActivity settings = settings();
        // Moscow is the city after launchAfresh, before any choice.
        assertEquals("Москва", ((TextView) settings.findViewById(R.id.cityLabel)).getText().toString());
        settings.findViewById(R.id.selectCityLabel).performClick();
        AppHost.settle(300);

        clickRow(settings.findViewById(R.id.settingsCityList), "Екатеринбург");
        AppHost.settle(2000);
        assertFmGrid("Екатеринбург", "[101, 103, 104, 105, 106]", "GMT+5");
    }

    /**
     * The FM grid on top shows the city, its frequency columns and clock; its first station is
     * asked to play as one of that city (the test ends before the player answers).
     */
    private void assertFmGrid(String city, String columns, String zone) throws Exception {
        // The FM grid's container; every lookup below stays inside it.
        View grid = activity.findViewById(R.id.containerFMGgrid);
        assertEquals(city, ((TextView) grid.findViewById(R.id.currentCity)).getText().toString());
        List<String> labels = new ArrayList<>();
        for (View v : all(grid, R.id.freq_label)) labels.add(((TextView) v).getText().toString());
        // Compared as the list's toString, for example "[88, 100, 101, 102, 103]".
        assertEquals(columns, labels.toString());
        assertEquals(zone, ((TextClock) grid.findViewById(R.id.textClock)).getTimeZone());
        // Tapping the first station sets theStation at once; the player's answer comes only after
        // a settle, which this method does not do.
        all(grid, R.id.abroadIcon).get(0).performClick();
        assertEquals(city, RadioService.theStation.cityName);
    }

    private SettingsActivity settings() {
        activity.findViewById(R.id.settingsButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** Clicks the row of the RecyclerView that shows the text. */
    private static void clickRow(ViewGroup list, String text) {
        // Every on-screen row must contain row_text_view; the first row with a matching text is
        // clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.row_text_view)).getText().toString().equals(text)) {
                row.performClick();
                return;
            }
        }
        // Failing with the text names the city that is missing from the list.
        throw new AssertionError("no row " + text);
    }

    /** Requests with the action to RadioService since the last settle. */
    private static int requests(String action) {
        // settle takes intents from the started-services queue, so this counts only requests made
        // since the last settle.
        int n = 0;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
            if (action.equals(i.getAction())) n++;
        return n;
    }
}
