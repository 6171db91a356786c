/*
 * Plays three stations from the FM list, checks the last_station table and
 * RadioService.recentStations, then ages the oldest entry past Constants.ONE_DAY to confirm that
 * opening the history list drops it. The history menu list, the selector's history tab and the FM
 * bar's clock list are then checked to show the two remaining stations, newest first. showList
 * reaches the list through the grid and SettingsActivity, top and page find fragment views in the
 * framework and support managers, and lastStationIds reads the table directly.
 */
package ru.evlarix.evlarix;

import static ru.evlarix.evlarix.AppHost.texts;
import static ru.evlarix.evlarix.AppHost.all;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.flyco.tablayout.SegmentTabLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.evlarix.evlarix.data.Constants;
import ru.evlarix.evlarix.data.RadioStation;
import ru.evlarix.evlarix.tools.Tools;
import ru.evlarix.evlarix.view.SmartTabsCustom.SmartTabLayoutCustom;

/**
 * History: played stations are listed newest first, those played more than a day ago are dropped,
 * and the list plays and opens the station screen.
 */
@RunWith(AppHost.Runner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HistoryTest {

    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        activity = AppHost.launchAfresh();
    }

    @Test
    public void playedStationsNewestFirstDayOldDroppedListPlaysAndOpens() throws Exception {
        List<View> icons = all(showList(), R.id.abroadIcon);
        // Taken before the first play, so it bounds every lastPlayed stamp checked below.
        long start = Tools.getTimeStamp();
        icons.get(0).performClick();      // Джаз Бульвар
        AppHost.settle(300);
        icons.get(1).performClick();      // 1 Городское
        AppHost.settle(300);
        icons.get(2).performClick();      // Ритм Рекорд
        AppHost.settle(300);
        // Table order is oldest first: 105, 106, 102 are the three stations in the order they were
        // played.
        assertEquals("[105, 106, 102]", lastStationIds());
        // recentStations is newest first, so index 2, aged below, is the first play, Джаз Бульвар.
        for (RadioStation station : RadioService.recentStations)
            assertTrue(station.lastPlayed >= start && station.lastPlayed <= Tools.getTimeStamp());
        // The test cannot move the app's clock: Джаз Бульвар's play is made a day and a minute old.
        RadioService.recentStations.get(2).lastPlayed -= Constants.ONE_DAY + 60;

        // Menu item "2" opens the history list; opening it also removes the aged row from
        // last_station, leaving 106 and 102.
        AppHost.chooseInMenu(activity, "2");
        View list = top();
        // Newest first, each name followed by its city.
        assertEquals("[Ритм Рекорд - Москва, 1 Городское - Москва]", texts(list, R.id.name).toString());
        assertEquals("[106, 102]", lastStationIds());

        // Index 1 is 1 Городское; a tap plays it and opens StationActivity.
        all(list, R.id.name).get(1).performClick();
        assertEquals("1 Городское", RadioService.theStation.name);
        assertEquals(RadioService.SERVICE_ACTION_PLAY, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction());
        assertEquals(StationActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        AppHost.settle(300);
        // rows take the player's events while shown: not a row made ahead of being bound, nor
        // one of a closed list
        RecyclerView rows = list.findViewById(R.id.recyclerViewFavorites);
        // createViewHolder with view type 0 makes a fresh holder outside the layout, one never
        // bound to a station.
        assertFalse(EventBus.getDefault().isRegistered(rows.getAdapter().createViewHolder(rows, 0)));
        AppHost.backUnsubscribes(activity, rows.getChildViewHolder(rows.getChildAt(0)));
        SmartTabLayoutCustom tabs = activity.findViewById(R.id.selectorViewPagerTab);
        // Tab 1 counts the history: two after the aged play was dropped.
        assertEquals("История (2)", ((TextView) tabs.getTabAt(1)).getText().toString());
        tabs.getTabAt(1).performClick();
        AppHost.settle(300);
        // The tab page shows the same two stations in the same newest-first order.
        assertEquals("[1 Городское - Москва, Ритм Рекорд - Москва]", texts(page(SelectorRecentFragment.class), R.id.name).toString());
        tabs.getTabAt(0).performClick();
        AppHost.settle(300);
        // fmClock switches the FM bar's scroll list to history; its adapter holds the two
        // remaining stations.
        activity.findViewById(R.id.fmClock).performClick();
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.fmScroll)).getAdapter().getItemCount());
    }

    /** The FM list: FM grid, then settings, "Списком каналов". */
    private View showList() throws Exception {
        activity.findViewById(R.id.fmBar).performClick();
        AppHost.settle(2000);
        activity.findViewById(R.id.settingsButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        SegmentTabLayout views = settings.findViewById(R.id.viewSettingsTab);
        ((View) views.getTitleView(1).getParent().getParent()).performClick();
        AppHost.settle(2000);
        // Returns the list container so callers can search its icons.
        return activity.findViewById(R.id.container_universal_list);
    }

    /** The view of the fragment shown over the selector. */
    private View top() {
        // The last fragment in the framework manager's list is the one shown on top; an empty list
        // makes get(-1) throw.
        List<android.app.Fragment> shown = activity.getFragmentManager().getFragments();
        return shown.get(shown.size() - 1).getView();
    }

    /**
     * Returns the view of the first support fragment of the given type and fails the test when
     * none is attached.
     */
    private View page(Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f.getView();
        throw new AssertionError("no page " + type);
    }

    /** station_id of last_station in row order (oldest play first). */
    private static String lastStationIds() {
        List<Integer> ids = new ArrayList<>();
        // Ordering by _id fixes the row order instead of leaving it to SQLite.
        try (Cursor c = RadioApp.instance.getDbHelperInstance().getReadableDatabase()
                .rawQuery("SELECT station_id FROM last_station ORDER BY _id", null)) {
            while (c.moveToNext()) ids.add(c.getInt(0));
        }
        return ids.toString();
    }
}
