/*
 * Checks the about screen by both of its routes: the selector's tab at index 6 and the menu item
 * tagged "6". launch resets the static lists and modes in RadioService and RadioApp, then waits
 * for cities and genres. Each test then finds the about view and hands it to checkAbout. That
 * method opens the version dialog, fires the link and share intents, and finally clicks the four
 * shortcuts. Each shortcut replaces the fragment in fragmentFrame, yet the same about view is used
 * for the next click.
 */
package ru.evlarix.evlarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.evlarix.evlarix.fragments.AboutFragment;
import ru.evlarix.evlarix.fragments.AbroadGridFragment;
import ru.evlarix.evlarix.fragments.FMGridFragment;
import ru.evlarix.evlarix.fragments.FavoritesListFragment;
import ru.evlarix.evlarix.fragments.InetGridFragment;
import ru.evlarix.evlarix.fragments.SelectorAboutFragment;
import ru.evlarix.evlarix.view.SmartTabsCustom.SmartTabLayoutCustom;

/** J15: the about screen, as the selector's last tab and as the menu's "О проекте". */
@RunWith(AppHost.Runner.class)
public class AboutTest {

    @Test
    public void aboutTab() throws Exception {
        MainActivity main = launch();
        ((SmartTabLayoutCustom) main.findViewById(R.id.selectorViewPagerTab)).getTabAt(6).performClick();
        // Lets the pager scroll and create the page's fragment before the fragments are searched.
        AppHost.settle(300);
        View about = null;
        // The page is found by type among the support fragments. If none matches, about stays null
        // and checkAbout fails at its first lookup.
        for (Fragment page : main.getSupportFragmentManager().getFragments())
            if (page instanceof SelectorAboutFragment) about = page.getView();
        checkAbout(main, about);
    }

    @Test
    public void aboutFromMenu() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.mainMenuButton).performClick();
        // The menu button only records the MenuActivity start, so the menu is built by hand from
        // that intent.
        Intent menuIntent = shadowOf(main).getNextStartedActivity();
        Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get()
                .findViewById(R.id.menu_items).findViewWithTag("6").performClick();
        // Returns to MainActivity as the menu closing would; the result carries no data.
        shadowOf(main).receiveResult(menuIntent, Activity.RESULT_CANCELED, null);
        AppHost.settle(300);
        // On this route the about screen is a framework fragment in fragmentFrame, not a pager
        // page.
        AboutFragment about = (AboutFragment) main.getFragmentManager().findFragmentById(R.id.fragmentFrame);
        checkAbout(main, about.getView());
    }

    /**
     * Version dialog, link and share intents, then the four shortcuts: FM, internet, abroad and
     * favourites each become the main screen.
     */
    private void checkAbout(MainActivity main, View about) throws Exception {
        about.findViewById(R.id.versionLabel).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("О разработчике", shadowOf(dialog).getTitle().toString());

        about.findViewById(R.id.link_btn).performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // Only the action and the https scheme are checked, not the full address.
        assertEquals("https", link.getData().getScheme());

        about.findViewById(R.id.share_btn).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

        int[] buttons = {R.id.fm_button, R.id.inet_button, R.id.abroad_button, R.id.favor_button};
        Class<?>[] screens = {FMGridFragment.class, InetGridFragment.class, AbroadGridFragment.class, FavoritesListFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            about.findViewById(buttons[i]).performClick();
            // 500 ms lets each fragment swap run before the class in fragmentFrame is compared
            // with the expected screen.
            AppHost.settle(500);
            assertEquals(screens[i], main.getFragmentManager().findFragmentById(R.id.fragmentFrame).getClass());
        }
    }

    /** Launches MainActivity with the app's shared lists and modes as on a fresh start; waits for cities and genres. */
    private MainActivity launch() throws Exception {
        // These statics survive between tests in one JVM. Emptying the lists makes the wait below
        // track this launch's loading.
        RadioService.citiesList = new ArrayList<>();
        RadioService.genresList = new ArrayList<>();
        RadioService.recentStations = new ArrayList<>();
        RadioService.favStations = new ArrayList<>();
        RadioService.theStation = null;
        RadioApp.currentMediaType = RadioApp.currentFMType = RadioApp.currentInetType = RadioApp.currentAbroadType = 0;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 50 × 100 ms for both lists to fill, then returns either way, leaving later
        // assertions to fail.
        for (int i = 0; i < 50 && (RadioService.citiesList.isEmpty() || RadioService.genresList.isEmpty()); i++)
            AppHost.settle(100);
        return main;
    }
}
