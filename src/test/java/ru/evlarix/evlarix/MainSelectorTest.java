/*
 * Tests navigation from MainActivity's selector. In the first test each media bar opens its screen
 * in fragmentFrame and sets currentMediaType. Back then returns to SelectorFragment with an empty
 * back stack, and a final Back finishes the activity and unregisters the selector fragments from
 * EventBus. The second test sends main-menu choices as strings through AppHost.chooseInMenu. Some
 * choices show a fragment, some start an activity, and "4" opens a city dialog. launch() resets
 * shared static state and waits for cities and genres, so both tests start alike.
 */
package ru.evlarix.evlarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.evlarix.evlarix.fragments.AboutFragment;
import ru.evlarix.evlarix.fragments.AbroadGridFragment;
import ru.evlarix.evlarix.fragments.FMGridFragment;
import ru.evlarix.evlarix.fragments.FavoritesListFragment;
import ru.evlarix.evlarix.fragments.InetListFragment;
import ru.evlarix.evlarix.fragments.RecentListFragment;
import ru.evlarix.evlarix.fragments.SearchFragment;

/** J2: the main selector's media bars, Back, and the main menu's choices. */
@RunWith(AppHost.Runner.class)
public class MainSelectorTest {
    /**
     * Kept so the first test can destroy the activity and then check that EventBus no longer holds
     * the fragments.
     */
    private ActivityController<MainActivity> launched;

    @Test
    public void barsOpenMediaScreensAndBackReturnsToSelector() throws Exception {
        MainActivity main = launch();
        // Set after launch: with type 1, the internet bar opens InetListFragment; FM and abroad
        // keep the type 0 that launch() set and open grid fragments.
        RadioApp.currentInetType = 1; // internet as a list, FM and abroad as grids

        int[] bars = {R.id.fmBar, R.id.inetBar, R.id.abroadBar};
        Class<?>[] screens = {FMGridFragment.class, InetListFragment.class, AbroadGridFragment.class};
        // The bars, screens and media types share an index: 0 is FM, 1 internet, 2 abroad.
        // currentMediaType must equal i.
        for (int i = 0; i < bars.length; i++) {
            main.findViewById(bars[i]).performClick();
            // 800 ms lets the fragment transaction finish before the top fragment is read.
            AppHost.settle(800);
            assertEquals(screens[i], top(main).getClass());
            assertEquals(i, RadioApp.currentMediaType);

            main.onBackPressed();
            AppHost.settle(200);
            assertTrue(top(main) instanceof SelectorFragment);
            assertTrue(main.mainSelectorPresented);
            // nothing left on the back stack, which Back on the selector would pop instead of leaving
            assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
        }
        // Back on the selector leaves the app, and the selector's screens leave the event bus
        Object selector = top(main);
        // This fragment lives in the support FragmentManager, while top() reads the framework one.
        // Both are captured before destroy for the checks after it.
        Object mediaBars = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SelectorMediaListFragment).findFirst().get();
        main.onBackPressed();
        AppHost.settle(200);
        assertTrue(main.isFinishing());
        launched.pause().stop().destroy();
        // Checked only after destroy, since the fragments may unregister during pause, stop or
        // destroy.
        assertFalse(EventBus.getDefault().isRegistered(selector));
        assertFalse(EventBus.getDefault().isRegistered(mediaBars));
    }

    @Test
    public void menuChoicesDoWhatMainActivitySwitchesOn() throws Exception {
        MainActivity main = launch();

        // closing the menu without a choice leaves the selector
        AppHost.chooseInMenu(main, null);
        // A null choice closes the menu; the selector stays and no activity starts.
        assertTrue(top(main) instanceof SelectorFragment);
        assertNull(shadowOf(main).getNextStartedActivity());

        // Choices and screens are matched by index, for example "-3" shows SearchFragment. Each
        // choice replaces the top fragment directly, with no Back between.
        String[] screenChoices = {"0", "1", "2", "-3", "6"};
        Class<?>[] screens = {FMGridFragment.class, FavoritesListFragment.class, RecentListFragment.class,
                SearchFragment.class, AboutFragment.class};
        for (int i = 0; i < screenChoices.length; i++) {
            AppHost.chooseInMenu(main, screenChoices[i]);
            assertEquals(screenChoices[i], screens[i], top(main).getClass());
        }

        // getNextStartedActivity consumes each intent, so each pass reads only the one its own
        // choice started.
        String[] activityChoices = {"3", "5", "-2"};
        Class<?>[] activities = {SelectorGenresActivity.class, ThemeSelectorActivity.class, SettingsActivity.class};
        for (int i = 0; i < activityChoices.length; i++) {
            AppHost.chooseInMenu(main, activityChoices[i]);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(activities[i].getName(), started.getComponent().getClassName());
        }

        // city choice: the full-screen list of the stand-in's cities
        AppHost.chooseInMenu(main, "4");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.title_select_city),
                ((TextView) dialog.findViewById(R.id.genre_title)).getText().toString());
        RecyclerView cities = (RecyclerView) dialog.findViewById(R.id.recyclerViewChJen);
        // The adapter appears only once the cities arrive, so this polls up to 50 × 100 ms.
        for (int i = 0; i < 50 && cities.getAdapter() == null; i++) AppHost.settle(100);
        assertEquals(3, cities.getAdapter().getItemCount());
    }

    /**
     * The fragment currently in fragmentFrame, from the framework FragmentManager; null if that
     * frame holds none.
     */
    private static Fragment top(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.fragmentFrame);
    }

    /** Launches MainActivity with the app's shared lists and modes as on a fresh start; waits for cities and genres. */
    private MainActivity launch() throws Exception {
        RadioService.citiesList = new ArrayList<>();
        RadioService.genresList = new ArrayList<>();
        RadioService.recentStations = new ArrayList<>();
        RadioService.favStations = new ArrayList<>();
        RadioService.theStation = null;
        RadioApp.currentMediaType = RadioApp.currentFMType = RadioApp.currentInetType = RadioApp.currentAbroadType = 0;
        launched = Robolectric.buildActivity(MainActivity.class).setup();
        // Instead of a fixed settle, this polls until both lists fill or 50 steps pass.
        for (int i = 0; i < 50 && (RadioService.citiesList.isEmpty() || RadioService.genresList.isEmpty()); i++)
            AppHost.settle(100);
        return launched.get();
    }
}
