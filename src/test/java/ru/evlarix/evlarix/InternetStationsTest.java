package ru.evlarix.evlarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.evlarix.evlarix.adapters.IndexedStationsAdapter;
import ru.evlarix.evlarix.data.RadioStation;
import ru.evlarix.evlarix.fragments.InetGridFragment;

/**
 * Internet stations (getCityData city_id 0): the letter grid with its bottom bar and buttons, and
 * the list with letter headers and sidebar.
 */
@RunWith(AppHost.Runner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InternetStationsTest {

    private MainActivity activity;
    /** The stand-in's getCityData while a test answers it itself. */
    private HttpContext cityData;

    /**
     * These statics outlive a test in the same process. Without this reset, a station, a list or a
     * view type left by an earlier test would change what the app shows here.
     */
    @Before
    public void freshProcess() {
        RadioService.theStation = null;
        RadioService.inetStations = new ArrayList<>();
        // 0 opens the letter grid and 1 the list, as the tests below set it before tapping
        // "Интернет".
        RadioApp.currentInetType = 0;
    }

    @After
    public void stopPlayer() throws Exception {
        // This removes a handler a test installed, so the next test gets the normal station
        // answers.
        if (cityData != null) cityData.getServer().removeContext(cityData);
        // Stops playback so no station carries into the next test.
        RadioApp.getInstance().stopRadio();
        AppHost.settle(100);
    }

    @Test
    public void gridGroupsBySortNameLetterAndPlaysFromBottomBar() throws Exception {
        openInternet();

        ViewGroup letters = (ViewGroup) activity.findViewById(R.id.grid_inet_indexes);
        // "Ретро Пластинка" has the sort name "Пластинка", "8 Bit Wave" (no genre) goes under "#"
        assertEquals(Arrays.asList("#", "C", "D", "J", "R", "А", "П"), tags(letters));

        letters.findViewWithTag("П").performClick();
        AppHost.settle(100);
        assertTrue(activity.findViewById(R.id.grid_inet_bottom_bar).isShown());
        assertEquals("П", ((TextView) activity.findViewById(R.id.bottom_bar_label)).getText().toString());
        RecyclerView bar = (RecyclerView) activity.findViewById(R.id.bottom_bar_list);
        // Only one station sorts under "П".
        assertEquals(1, bar.getChildCount());
        // The holder is kept so it can be checked after the bar is closed.
        Object barRow = bar.getChildViewHolder(bar.getChildAt(0));
        assertTrue(EventBus.getDefault().isRegistered(barRow));
        // The expected list holds only this click's actions because the settle before it cleared
        // earlier starts.
        assertEquals(Arrays.asList(RadioService.SERVICE_ACTION_PLAY), actionsOfClick(bar.getChildAt(0).findViewById(R.id.abroadIcon)));
        assertEquals(2005, RadioService.theStation.id);
        AppHost.settle(300);

        // the play/pause button stops the playing station (it sends STOP before it looks at the
        // state), the other one plays a random one
        assertEquals(Arrays.asList(RadioService.SERVICE_ACTION_STOP, RadioService.SERVICE_ACTION_STOP),
                actionsOfClick(activity.findViewById(R.id.firstButton)));
        AppHost.settle(300);
        assertEquals(Arrays.asList(RadioService.SERVICE_ACTION_STOP, RadioService.SERVICE_ACTION_PLAY),
                actionsOfClick(activity.findViewById(R.id.secondButton)));
        // isListed gives the station's index in the list, or a negative value when the station is
        // absent.
        assertTrue(RadioApp.isListed(RadioService.theStation, RadioService.inetStations) >= 0);
        // the grid drawn again for the random station has its letters once
        AppHost.settle(300);
        assertEquals(Arrays.asList("#", "C", "D", "J", "R", "А", "П"), tags(letters));
        // the bar's rows take the player's events while shown, and no longer once it is closed
        activity.onBackPressed();
        AppHost.settle(300);
        assertFalse(EventBus.getDefault().isRegistered(barRow));
    }

    @Test
    public void gridTakesPlayerEventsBeforeItsStationsAndEndsLoadingOnBadAnswers() throws Exception {
        openInternet();
        ((ViewGroup) activity.findViewById(R.id.grid_inet_indexes)).findViewWithTag("П").performClick();
        AppHost.settle(100);
        ((RecyclerView) activity.findViewById(R.id.bottom_bar_list)).getChildAt(0).findViewById(R.id.abroadIcon).performClick();
        AppHost.settle(300);
        // Failures is registered only after the first play. It collects what the grid's
        // subscribers throw while the load is still pending.
        Failures failures = new Failures();
        EventBus.getDefault().register(failures);

        // the grid opened again while the server has not answered: the station stopped and played
        // from the play/pause button
        CountDownLatch answer = answerCityData(500, "");
        activity.findViewById(R.id.inetBar).performClick();
        AppHost.settle(300);
        activity.findViewById(R.id.firstButton).performClick();
        AppHost.settle(300);
        activity.findViewById(R.id.firstButton).performClick();
        AppHost.settle(300);
        // Unregistering before the assert stops later events from adding to the list being
        // checked.
        EventBus.getDefault().unregister(failures);
        assertEquals(Collections.emptyList(), failures.thrown);

        // an error status ends the loading
        answer.countDown();
        AppHost.settleUntil(50, () -> !((SwipeRefreshLayout) activity.findViewById(R.id.swipeContainerInetGrid)).isRefreshing());
        assertTrue(activity.backButtonEnabled);
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeContainerInetGrid)).isRefreshing());

        // so does an answer without stations, which says so; the random button then plays nothing
        answerCityData(200, "{}").countDown();
        activity.findViewById(R.id.inetBar).performClick();
        AppHost.settle(300);
        AppHost.settleUntil(50, () -> activity.backButtonEnabled);
        assertEquals(activity.getString(R.string.error_nodata), ShadowToast.getTextOfLatestToast());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeContainerInetGrid)).isRefreshing());
        // With no stations, the random button sends only its STOP and plays nothing.
        assertEquals(Arrays.asList(RadioService.SERVICE_ACTION_STOP), actionsOfClick(activity.findViewById(R.id.secondButton)));
    }

    @Test
    public void listTakesLetterTouchBeforeItsStationsAndEndsLoadingOnBadAnswers() throws Exception {
        openInternet();
        CountDownLatch answer = answerCityData(500, "");
        // 1 makes "Интернет" open the list instead of the grid.
        RadioApp.currentInetType = 1;
        activity.findViewById(R.id.inetBar).performClick();
        AppHost.settle(300);
        // the sidebar holds the letters loaded before; one touched now only shows its banner
        touch((ViewGroup) ((ViewGroup) activity.findViewById(R.id.indices_inet)).getChildAt(0), "П");
        assertEquals("П", ((TextView) activity.findViewById(R.id.index_letter_banner)).getText().toString());

        answer.countDown();
        AppHost.settleUntil(50, () -> activity.backButtonEnabled);
        assertTrue(activity.backButtonEnabled);
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeContainerResrc)).isRefreshing());

        answerCityData(200, "{}").countDown();
        activity.findViewById(R.id.inetBar).performClick();
        AppHost.settle(300);
        AppHost.settleUntil(50, () -> activity.backButtonEnabled);
        assertEquals(activity.getString(R.string.error_nodata), ShadowToast.getTextOfLatestToast());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeContainerResrc)).isRefreshing());

        // the list left for the selector no longer takes player events
        Fragment list = activity.getFragmentManager().findFragmentById(R.id.fragmentFrame);
        activity.findViewById(R.id.viewTypeSelector).performClick();
        AppHost.settle(300);
        assertFalse(EventBus.getDefault().isRegistered(list));
    }

    @Test
    public void answersAfterTheActivityIsGoneCrashNothing() throws Exception {
        List<Throwable> crashes = AppHost.crashesDuring(() -> {
            // a dropped connection, then an answer without stations, to the grid and the list
            for (int status : new int[]{0, 200}) {
                ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
                activity = controller.get();
                AppHost.settle(500);
                CountDownLatch answer = answerCityData(status, "{}");
                RadioApp.currentInetType = 0;
                activity.findViewById(R.id.inetBar).performClick();
                AppHost.settle(300);
                RadioApp.currentInetType = 1;
                activity.findViewById(R.id.inetBar).performClick();
                AppHost.settle(300);
                // The activity is destroyed before the latch is released, so the answer arrives
                // only after it is gone.
                controller.pause().stop().destroy();
                answer.countDown();
                // The late answer is handled inside crashesDuring, where anything it throws is
                // collected.
                AppHost.settle(1000);
            }
        });
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void listSortedBySortNameWithLettersPlaysAndOpensStation() throws Exception {
        openInternet();
        // Settings, "Списком каналов"
        activity.findViewById(R.id.settingsButton).performClick();
        // This consumes the settings intent started from the grid.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        clickText(settings.getWindow().getDecorView(), "Списком каналов");
        // Waits until the list exists and has laid out rows.
        AppHost.settleUntil(200, () -> activity.findViewById(R.id.list_view) != null && ((ViewGroup) activity.findViewById(R.id.list_view)).getChildCount() > 0);

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list_view);
        // Only rows on screen are listed; the two Cyrillic-sorted stations start off screen.
        assertEquals(Arrays.asList("8 Bit Wave", "Classic Hall", "Deep Space", "Jazz Loft", "Rock Garage"), names(list));
        IndexedStationsAdapter adapter = (IndexedStationsAdapter) list.getAdapter();
        List<String> headers = new ArrayList<>();
        // The header id is the letter's char code, turned back into a one-letter string, for
        // example 'П'.
        for (int i = 0; i < adapter.getItemCount(); i++) headers.add(String.valueOf((char) adapter.getHeaderId(i)));
        assertEquals(Arrays.asList("#", "C", "D", "J", "R", "А", "П"), headers);

        // a letter of the sidebar shows its banner and brings its stations into view
        ViewGroup sidebar = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.indices_inet)).getChildAt(0);
        assertEquals(Arrays.asList("#", "C", "D", "J", "R", "А", "П"), tags(sidebar));
        touch(sidebar, "П");
        AppHost.settle(100);
        TextView banner = (TextView) activity.findViewById(R.id.index_letter_banner);
        assertTrue(banner.isShown());
        assertEquals("П", banner.getText().toString());
        // After the touch, the list has scrolled "П" into view.
        assertTrue(names(list).contains("Ретро Пластинка"));

        assertEquals(Arrays.asList(RadioService.SERVICE_ACTION_PLAY), actionsOfClick(row(list, "Jazz Loft").findViewById(R.id.mask_view)));
        assertEquals(2002, RadioService.theStation.id);

        row(list, "Ретро Пластинка").findViewById(R.id.name).performClick();
        assertEquals(2005, RadioService.theStation.id);
        Intent station = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StationActivity.class.getName(), station.getComponent().getClassName());
        // the station screen steps through the stations in sort name order
        List<String> order = new ArrayList<>();
        // The order is by sortName, Latin before Cyrillic, and "Ретро Пластинка" sorts as
        // "Пластинка".
        for (RadioStation s : RadioService.selectedList) order.add(s.sortName);
        assertEquals(Arrays.asList("8 Bit Wave", "Classic Hall", "Deep Space", "Jazz Loft", "Rock Garage", "Аккорд", "Пластинка"), order);

        // a row takes the player's events while shown, and no longer once the list is closed
        Object row = list.getChildViewHolder(list.getChildAt(0));
        // The row is checked before Back, so the check after it shows the subscription was
        // dropped.
        assertTrue(EventBus.getDefault().isRegistered(row));
        activity.onBackPressed();
        AppHost.settle(300);
        assertFalse(EventBus.getDefault().isRegistered(row));
    }

    /** Launches the app and taps "Интернет" on the main selector. */
    private void openInternet() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(500);
        activity.findViewById(R.id.inetBar).performClick();
        AppHost.settleUntil(200, () -> activity.findViewById(R.id.grid_inet_indexes) != null
                && ((ViewGroup) activity.findViewById(R.id.grid_inet_indexes)).getChildCount() > 0);
    }

    /**
     * Answers getCityData with the status and body (status 0: drops the connection) once the
     * returned latch is counted down, in place of the stand-in's stations.
     */
    private CountDownLatch answerCityData(int status, String body) {
        // Only one handler at a time: HttpServer rejects a second context on the same path.
        if (cityData != null) cityData.getServer().removeContext(cityData);
        CountDownLatch answer = new CountDownLatch(1);
        cityData = ((HttpServer) System.getProperties().get("standin.server")).createContext("/ajax/Radio/getCityData", ex -> {
            // The whole request body is read before the handler waits.
            ex.getRequestBody().readAllBytes();
            try {
                answer.await();
            } catch (InterruptedException e) {
                // An interrupt ends the exchange the same way a dropped connection does.
                throw new IOException(e);
            }
            // Throwing without sending headers closes the exchange, so the client gets no response
            // at all.
            if (status == 0) throw new IOException("dropped");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // -1 means no body, while 0 would mean a chunked body of unknown length. An empty body
            // therefore sends -1.
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        return answer;
    }

    /** Collects what the internet grid threw as a subscriber of events. */
    public static class Failures {
        /**
         * The list is synchronized because exceptions can be reported from event threads other
         * than the test's own.
         */
        final List<Throwable> thrown = Collections.synchronizedList(new ArrayList<>());

        @Subscribe
        public void onEvent(SubscriberExceptionEvent event) {
            // Only exceptions raised in InetGridFragment's subscribers count.
            if (event.causingSubscriber instanceof InetGridFragment) thrown.add(event.throwable);
        }
    }

    /** Puts a finger down on the middle of the sidebar's letter. */
    private static void touch(ViewGroup sidebar, String tag) {
        View letter = sidebar.findViewWithTag(tag);
        // Left and top are relative to the sidebar, so this is the centre of the letter in the
        // sidebar's coordinates. No ACTION_UP follows, so the finger stays down.
        sidebar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, letter.getLeft() + letter.getWidth() / 2f, letter.getTop() + letter.getHeight() / 2f, 0));
    }

    /** Clicks the view and returns the actions it sent to RadioService. */
    private static List<String> actionsOfClick(View view) {
        view.performClick();
        List<String> actions = new ArrayList<>();
        // Every started service is read, so the result is this click's actions only if a settle
        // cleared earlier starts.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
            actions.add(intent.getAction());
        return actions;
    }

    private static List<Object> tags(ViewGroup group) {
        List<Object> tags = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) tags.add(group.getChildAt(i).getTag());
        return tags;
    }

    /** Names of the rows on screen. */
    private static List<String> names(RecyclerView list) {
        // Only attached children are read, that is the rows on screen, not the whole adapter.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        return names;
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(name))
                return list.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    /** Clicks the clickable view that shows the text. */
    private static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The first view showing the text is taken, then the search climbs to its nearest
        // clickable ancestor.
        View view = found.get(0);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }
}
