/*
 * Drives MainActivity's search screen under Robolectric and checks the rows that text, city and
 * genre filters leave. The screen is reached three ways: from the menu, from the genres tab and
 * from SelectorGenresActivity. Before each test, freshProcess clears the RadioService statics that
 * carry the station and the search between tests, and after each test stopPlayer stops playback.
 * launch builds the activity and waits for the city and genre lists. After each action the test
 * waits on searchShown, then reads the visible rows with names and row. The last test holds the
 * server's station answers so they arrive after the activity is destroyed, and expects
 * AppHost.crashesDuring to collect nothing.
 */
package ru.evlarix.evlarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Search (getRadios): reached from the menu, the genres tab and SelectorGenresActivity; filtered by
 * text, city and genre; letter index; rows that play and open the station screen.
 */
@RunWith(AppHost.Runner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchTest {

    /**
     * Replaced on each launch and read by every helper, so helpers always act on the most recently
     * launched MainActivity.
     */
    private MainActivity activity;

    @Before
    public void freshProcess() {
        // These statics live as long as the JVM, so without this reset an earlier test's query,
        // city or genre would still filter this test's list.
        RadioService.theStation = null;
        RadioService.startSearch = false;
        RadioService.searchRequest = "";
        RadioService.searchCity = 100500;
        RadioService.searchGenre = 0;
    }

    @After
    public void stopPlayer() throws Exception {
        // Row clicks start playback; stopping it here and settling keeps the stream from running
        // into the next test.
        RadioApp.getInstance().stopRadio();
        AppHost.settle(100);
    }

    @Test
    public void menuSearchFiltersByTextCityAndGenre() throws Exception {
        launch();
        activity.findViewById(R.id.mainMenuButton).performClick();
        // Robolectric only records started activities, so the test builds MenuActivity from the
        // recorded intent itself, taps "Поиск" there, then hands MainActivity the menu's canceled
        // result.
        Intent menuIntent = shadowOf(activity).getNextStartedActivity();
        Activity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
        clickText(menu.getWindow().getDecorView(), "Поиск");
        shadowOf(activity).receiveResult(menuIntent, Activity.RESULT_CANCELED, null);
        AppHost.settleUntil(200, this::searchShown);

        // all stations; the letter index brings the first "S" station into view (Seoul Wave, whose
        // time zone "UTC+9:00" has minutes)
        assertEquals("Все станции", text(R.id.label_cities));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list_view);
        // Only attached rows are read, so Seoul Wave's absence here and its presence after the tap
        // show that the index scrolled the list.
        assertFalse(names(list).contains("Seoul Wave - Южная Корея"));
        tapLetter("S");
        AppHost.settle(100);
        assertTrue(names(list).contains("Seoul Wave - Южная Корея"));

        ((EditText) activity.findViewById(R.id.searchRequestField)).setText("ретро");
        activity.findViewById(R.id.searchButton).performClick();
        AppHost.settleUntil(200, this::searchShown);
        assertEquals(Arrays.asList("Невское Ретро - Санкт-Петербург", "Ретро Пластинка"), names(list));

        choose(R.id.citySelector, "Интернет-радио");
        assertEquals("Интернет-радио", text(R.id.label_cities));
        assertEquals(Arrays.asList("Ретро Пластинка"), names(list));

        choose(R.id.genre_selector, "Джаз");
        assertEquals("Джаз", text(R.id.label_genres));
        // No station matches "ретро" in "Интернет-радио" with genre "Джаз", so the empty message
        // shows in place of the list.
        assertTrue(activity.findViewById(R.id.empty_view_message).isShown());
        assertFalse(list.isShown());

        choose(R.id.citySelector, "Санкт-Петербург");
        ((EditText) activity.findViewById(R.id.searchRequestField)).setText("");
        activity.findViewById(R.id.searchButton).performClick();
        AppHost.settleUntil(200, this::searchShown);
        assertEquals(Arrays.asList("Белые Ночи - Санкт-Петербург"), names(list));
        assertFalse(activity.findViewById(R.id.empty_view_message).isShown());

        // The mask plays the row's station, while the name opens StationActivity. That start goes
        // through the application, so its intent is read from the application's shadow, not the
        // activity's.
        row(list, "Белые Ночи - Санкт-Петербург").findViewById(R.id.mask_view).performClick();
        assertEquals(204, RadioService.theStation.id);
        row(list, "Белые Ночи - Санкт-Петербург").findViewById(R.id.name).performClick();
        Intent station = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StationActivity.class.getName(), station.getComponent().getClassName());
    }

    @Test
    public void genresTabOpensSearchOfTheGenre() throws Exception {
        launch();
        clickText(activity.findViewById(R.id.selectorViewPagerTab), "Жанры");
        AppHost.settle(500);
        clickText(activity.findViewById(R.id.cityGenreList), "Ретро");
        AppHost.settleUntil(200, this::searchShown);
        assertEquals("Ретро", text(R.id.label_genres));
        assertEquals("Все станции", text(R.id.label_cities));
        assertEquals(Arrays.asList("Невское Ретро - Санкт-Петербург", "Ретро Пластинка"),
                names((RecyclerView) activity.findViewById(R.id.list_view)));
    }

    @Test
    public void genresBarOpensSearchOfTheGenreChosenInSelectorGenresActivity() throws Exception {
        launch();
        activity.findViewById(R.id.genresBar).performClick();
        Intent genresIntent = shadowOf(activity).getNextStartedActivity();
        Activity genres = Robolectric.buildActivity(SelectorGenresActivity.class, genresIntent).setup().get();
        clickText(genres.findViewById(R.id.cityGenreList), "Джаз");
        // Passes the genres activity's result code and intent back to MainActivity, as the
        // framework would when that activity finishes.
        shadowOf(activity).receiveResult(genresIntent, shadowOf(genres).getResultCode(), shadowOf(genres).getResultIntent());
        AppHost.settleUntil(200, this::searchShown);
        assertEquals("Джаз", text(R.id.label_genres));
        // in name order, as the request asks
        assertEquals(Arrays.asList("Jazz Loft", "Белые Ночи - Санкт-Петербург", "Джаз Бульвар - Москва"),
                names((RecyclerView) activity.findViewById(R.id.list_view)));
    }

    @Test
    public void letterBeforeTheListAndAnswersAfterTheActivityIsGoneCrashNothing() throws Exception {
        // The handler added for the getRadios path sleeps in 50 ms steps while hold is true, so a
        // test decides when an answer reaches the app.
        HttpServer server = (HttpServer) System.getProperties().get("standin.server");
        // station answers wait while held
        AtomicBoolean hold = new AtomicBoolean(true);
        HttpContext held = server.createContext("/ajax/Radio/getRadios", ex -> {
            try {
                while (hold.get()) Thread.sleep(50);
            } catch (InterruptedException e) {
                // HttpHandler.handle may only throw IOException, so the interrupt is wrapped in
                // one.
                throw new IOException(e);
            }
            // Once released, the handler answers with an empty JSON array. The length goes into
            // the headers before the body is written.
            byte[] body = "[]".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        try {
            List<Throwable> crashes = AppHost.crashesDuring(() -> {
                // a letter tapped while the stations load, then the activity goes before they come
                ActivityController<MainActivity> first = launch();
                // Tapped while the held answer is pending, then the activity is destroyed.
                // Releasing hold and settling delivers the late answer to the destroyed activity.
                AppHost.chooseInMenu(activity, "-3");
                tapLetter("S");
                first.pause().stop().destroy();
                hold.set(false);
                AppHost.settle(1000);

                // a search sent, then the activity goes before its answer
                ActivityController<MainActivity> second = launch();
                AppHost.chooseInMenu(activity, "-3");
                // hold is already false, so the first load finishes. It is set back to true so
                // that only the search's own request is held when the activity goes.
                AppHost.settleUntil(200, () -> !activity.findViewById(R.id.loading_indicator).isShown());
                hold.set(true);
                activity.findViewById(R.id.searchButton).performClick();
                second.pause().stop().destroy();
                hold.set(false);
                AppHost.settle(1000);
            });
            // An empty list means no exception escaped either destroyed activity.
            assertEquals(new ArrayList<Throwable>(), crashes);
        } finally {
            // Runs even when an assertion fails: releasing the hold lets a blocked handler thread
            // finish, and removing the context stops it from holding later tests' requests.
            hold.set(false);
            server.removeContext(held);
        }
    }

    private ActivityController<MainActivity> launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waits until RadioService's city and genre lists are filled, because the tests pick names
        // from the tabs and dialogs built from them.
        AppHost.settleUntil(200, () -> !RadioService.citiesList.isEmpty() && !RadioService.genresList.isEmpty());
        return controller;
    }

    /** Touches the letter on the search screen's index. */
    private void tapLetter(String tag) {
        // The letters sit under the first child of R.id.indices and are found by their tag.
        ViewGroup index = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.indices)).getChildAt(0);
        View letter = index.findViewWithTag(tag);
        // One ACTION_DOWN at the letter's centre. getLeft and getTop are in the letter's parent's
        // coordinates, so the point lands on the letter when that parent is the index group
        // itself.
        index.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, letter.getLeft() + letter.getWidth() / 2f, letter.getTop() + letter.getHeight() / 2f, 0));
    }

    /** Opens the city or genre dialog and picks the row. */
    private void choose(int selector, String name) throws Exception {
        activity.findViewById(selector).performClick();
        AppHost.settle(100);
        // The click above opened a dialog, so the latest dialog is the selector just shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        clickText(dialog.findViewById(R.id.selector_list), name);
        AppHost.settleUntil(200, this::searchShown);
    }

    /** The search screen with its answer in: rows or the empty message, no loading indicator. */
    private boolean searchShown() {
        View list = activity.findViewById(R.id.list_view);
        // False until the search screen has inflated its list. After that, it needs a hidden
        // loading indicator and either at least one row or the empty message.
        return list != null && !activity.findViewById(R.id.loading_indicator).isShown()
                && (((ViewGroup) list).getChildCount() > 0 || activity.findViewById(R.id.empty_view_message).isShown());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Names of the rows on screen. */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // getChildCount counts only laid-out rows, so rows scrolled off screen are left out.
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        return names;
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(name))
                return list.getChildAt(i);
        // Fails the test when no visible row shows exactly this name.
        throw new AssertionError("no row " + name);
    }

    /** Clicks the clickable view that shows exactly the text. */
    private static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches substrings and ignores case, so the loop keeps only views
        // whose text is equal to the given text.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (!((TextView) view).getText().toString().equals(text)) continue;
            while (!view.isClickable()) view = (View) view.getParent();
            view.performClick();
            return;
        }
        throw new AssertionError("no view " + text);
    }
}
