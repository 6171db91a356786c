package ru.evlarix.evlarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.evlarix.evlarix.adapters.IndexedStationsAdapter;
import ru.evlarix.evlarix.data.RadioStation;

/**
 * Internet stations (getCityData city_id 0): the letter grid with its bottom bar and buttons, and
 * the list with letter headers and sidebar.
 */
@RunWith(AppHost.Runner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InternetStationsTest {

    private MainActivity activity;

    @Before
    public void freshProcess() {
        RadioService.theStation = null;
        RadioService.inetStations = new ArrayList<>();
        RadioApp.currentInetType = 0;
    }

    @After
    public void stopPlayer() throws Exception {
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
        assertEquals(1, bar.getChildCount());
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
        assertTrue(RadioApp.isListed(RadioService.theStation, RadioService.inetStations) >= 0);
    }

    @Test
    public void listSortedBySortNameWithLettersPlaysAndOpensStation() throws Exception {
        openInternet();
        // Settings, "Списком каналов"
        activity.findViewById(R.id.settingsButton).performClick();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        clickText(settings.getWindow().getDecorView(), "Списком каналов");
        AppHost.settleUntil(200, () -> activity.findViewById(R.id.list_view) != null && ((ViewGroup) activity.findViewById(R.id.list_view)).getChildCount() > 0);

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list_view);
        assertEquals(Arrays.asList("8 Bit Wave", "Classic Hall", "Deep Space", "Jazz Loft", "Rock Garage"), names(list));
        IndexedStationsAdapter adapter = (IndexedStationsAdapter) list.getAdapter();
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) headers.add(String.valueOf((char) adapter.getHeaderId(i)));
        assertEquals(Arrays.asList("#", "C", "D", "J", "R", "А", "П"), headers);

        // a letter of the sidebar shows its banner and brings its stations into view
        ViewGroup sidebar = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.indices_inet)).getChildAt(0);
        assertEquals(Arrays.asList("#", "C", "D", "J", "R", "А", "П"), tags(sidebar));
        View letter = sidebar.findViewWithTag("П");
        sidebar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, letter.getLeft() + letter.getWidth() / 2f, letter.getTop() + letter.getHeight() / 2f, 0));
        AppHost.settle(100);
        TextView banner = (TextView) activity.findViewById(R.id.index_letter_banner);
        assertTrue(banner.isShown());
        assertEquals("П", banner.getText().toString());
        assertTrue(names(list).contains("Ретро Пластинка"));

        assertEquals(Arrays.asList(RadioService.SERVICE_ACTION_PLAY), actionsOfClick(row(list, "Jazz Loft").findViewById(R.id.mask_view)));
        assertEquals(2002, RadioService.theStation.id);

        row(list, "Ретро Пластинка").findViewById(R.id.name).performClick();
        assertEquals(2005, RadioService.theStation.id);
        Intent station = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StationActivity.class.getName(), station.getComponent().getClassName());
        // the station screen steps through the stations in sort name order
        List<String> order = new ArrayList<>();
        for (RadioStation s : RadioService.selectedList) order.add(s.sortName);
        assertEquals(Arrays.asList("8 Bit Wave", "Classic Hall", "Deep Space", "Jazz Loft", "Rock Garage", "Аккорд", "Пластинка"), order);
    }

    /** Launches the app and taps "Интернет" on the main selector. */
    private void openInternet() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(500);
        activity.findViewById(R.id.inetBar).performClick();
        AppHost.settleUntil(200, () -> activity.findViewById(R.id.grid_inet_indexes) != null
                && ((ViewGroup) activity.findViewById(R.id.grid_inet_indexes)).getChildCount() > 0);
    }

    /** Clicks the view and returns the actions it sent to RadioService. */
    private static List<String> actionsOfClick(View view) {
        view.performClick();
        List<String> actions = new ArrayList<>();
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
        View view = found.get(0);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }
}
