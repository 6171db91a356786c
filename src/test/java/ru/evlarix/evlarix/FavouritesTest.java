/*
 * Drives MainActivity under Robolectric to check that the like star in the FM list's header
 * toggles the playing station in the liked_station table, and that the favourites menu list, the
 * selector's favourites tab and the FM bar's scroll list all show the liked station. Each test
 * starts through AppHost.launchAfresh, reaches the star with playInList, and reads the table
 * directly with likedIds. The second test closes the database helper and launches again, so the
 * liked row can only come back from stored data. top and page find fragment views in the framework
 * and support fragment managers.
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
import android.widget.ImageButton;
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
import org.robolectric.shadows.ShadowToast;

import ru.evlarix.evlarix.view.SmartTabsCustom.SmartTabLayoutCustom;

/**
 * Favourites: the like star adds and removes the current station, the favourites screens follow,
 * and the favourites outlive the app.
 */
@RunWith(AppHost.Runner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FavouritesTest {

    /**
     * Replaced on every start, so each helper looks up views in the most recently launched
     * activity.
     */
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        start();
    }

    @Test
    public void starAddsAndRemovesCurrentStationAndListsFollow() throws Exception {
        // Index 2 in frequency order is station 102, Ритм Рекорд; the returned star is the list
        // header's, which follows the playing station.
        ImageButton star = playInList(2);

        star.performClick();
        assertEquals("Вы добавили в избранное Ритм Рекорд", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.like_star_red, shadowOf(star.getDrawable()).getCreatedFromResId());
        // likedIds queries the table itself, so this proves the row reached the database and not
        // only the drawable.
        assertEquals("[102]", likedIds());
        star.performClick();
        assertEquals("Вы удалили из избранного Ритм Рекорд", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.like_star_white, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertEquals("[]", likedIds());
        // The third click leaves the station liked, so each screen checked below should hold
        // exactly one row; settle lets queued work run first.
        star.performClick();
        AppHost.settle(300);

        // Menu item "1" opens the favourites list over the selector, which top returns as the last
        // framework fragment.
        AppHost.chooseInMenu(activity, "1");
        assertEquals("[Ритм Рекорд - Москва]", texts(top(), R.id.name).toString());
        // a row takes the player's events while shown, and no longer once its list is closed
        RecyclerView rows = top().findViewById(R.id.recyclerViewFavorites);
        AppHost.backUnsubscribes(activity, rows.getChildViewHolder(rows.getChildAt(0)));
        SmartTabLayoutCustom tabs = activity.findViewById(R.id.selectorViewPagerTab);
        // Tab 2 carries the favourites count: one liked station gives "(1)".
        assertEquals("Избранное (1)", ((TextView) tabs.getTabAt(2)).getText().toString());
        tabs.getTabAt(2).performClick();
        AppHost.settle(300);
        // page searches the support fragment manager, where the selector's pager pages live,
        // unlike top, which reads the framework manager.
        assertEquals("[Ритм Рекорд - Москва]", texts(page(SelectorFavFragment.class), R.id.name).toString());
        tabs.getTabAt(0).performClick();
        AppHost.settle(300);
        // Back on tab 0, fmStar switches the FM bar's scroll list to favourites; its adapter holds
        // one item for the one liked station.
        activity.findViewById(R.id.fmStar).performClick();
        RecyclerView bar = activity.findViewById(R.id.fmScroll);
        assertEquals(1, bar.getAdapter().getItemCount());
        // the selector's bar, hidden and shown again, gives its old rows up
        AppHost.settle(300);
        // The settle before this lets the bar lay out its row, so getChildAt(0) is not null.
        Object barRow = bar.getChildViewHolder(bar.getChildAt(0));
        assertTrue(EventBus.getDefault().isRegistered(barRow));
        // Two taps, hide then show; the settle after them lets the new rows bind before the
        // registrations are compared.
        activity.findViewById(R.id.fmStar).performClick();
        activity.findViewById(R.id.fmStar).performClick();
        AppHost.settle(300);
        assertFalse(EventBus.getDefault().isRegistered(barRow));
        assertTrue(EventBus.getDefault().isRegistered(bar.getChildViewHolder(bar.getChildAt(0))));
    }

    @Test
    public void favouritesSurviveRestartAndListPlaysAndOpensStation() throws Exception {
        // Likes station 102 once, as the first test does, so the relaunch has one stored row to
        // find.
        playInList(2).performClick();
        AppHost.settle(300);

        // Closing the helper makes the new launch reopen the database, and start clears in-memory
        // lists, so the "(1)" below can only come from stored rows.
        RadioApp.instance.getDbHelperInstance().close();
        start();
        SmartTabLayoutCustom tabs = activity.findViewById(R.id.selectorViewPagerTab);
        assertEquals("Избранное (1)", ((TextView) tabs.getTabAt(2)).getText().toString());

        AppHost.chooseInMenu(activity, "1");
        List<View> names = all(top(), R.id.name);
        assertEquals(1, names.size());
        // startsWith, since each row adds the city after the name, as " - Москва" in the first
        // test.
        assertTrue(((TextView) names.get(0)).getText().toString().startsWith("Ритм Рекорд"));
        // A tap on the name both plays the station and opens StationActivity, checked by the id,
        // the service action and the started activity.
        names.get(0).performClick();
        assertEquals(102, RadioService.theStation.id);
        // peekNextStartedService leaves the intent queued, while getNextStartedActivity takes it
        // off the queue.
        assertEquals(RadioService.SERVICE_ACTION_PLAY, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction());
        assertEquals(StationActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** The app started afresh: its in-memory lists and station cleared, MainActivity launched. */
    private void start() throws Exception {
        activity = AppHost.launchAfresh();
    }

    /**
     * The FM list (FM grid, then settings, "Списком каналов"); plays its station at the index
     * (frequency order) by its icon and returns the header's like star.
     */
    private ImageButton playInList(int index) throws Exception {
        activity.findViewById(R.id.fmBar).performClick();
        AppHost.settle(2000);
        activity.findViewById(R.id.settingsButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Robolectric only records the started activity, so the test builds SettingsActivity from
        // the captured intent and drives it itself.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Title 1 is the list choice; the click is sent to the view two parents above the title.
        SegmentTabLayout views = settings.findViewById(R.id.viewSettingsTab);
        ((View) views.getTitleView(1).getParent().getParent()).performClick();
        // The long settle lets the list load and lay out before its icons are searched.
        AppHost.settle(2000);
        View list = activity.findViewById(R.id.container_universal_list);
        all(list, R.id.abroadIcon).get(index).performClick();
        AppHost.settle(300);
        return list.findViewById(R.id.likeStarButton);
    }

    /** The view of the fragment shown over the selector. */
    private View top() {
        // The last fragment in the framework manager's list is the one shown on top; an empty list
        // makes get(-1) throw IndexOutOfBoundsException.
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

    private static String likedIds() {
        List<Integer> ids = new ArrayList<>();
        // Reads only _id from liked_station; try-with-resources closes the cursor even when
        // reading throws.
        try (Cursor c = RadioApp.instance.getDbHelperInstance().getReadableDatabase().rawQuery("SELECT _id FROM liked_station", null)) {
            while (c.moveToNext()) ids.add(c.getInt(0));
        }
        // List.toString gives "[102]" for one row and "[]" for none, the strings the assertions
        // compare.
        return ids.toString();
    }
}
