package ru.evlarix.evlarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import ru.evlarix.evlarix.data.RadioStation;
import ru.evlarix.evlarix.database.DBHelper;
import ru.evlarix.evlarix.events.EventLike;
import standin.StandInServer;

/**
 * The station screen opened from a row of the FM list: name, icon, play/pause, like, now playing
 * and its search links.
 */
@RunWith(AppHost.Runner.class)
public class StationScreenTest {
    private ActivityController<StationActivity> stationScreen;

    @Before
    public void setUp() {
        // frames only when settle moves the clock: endless animations (the station screen's) would
        // otherwise move it on their own
        ShadowChoreographer.setPaused(true);
        // a fresh process: no station from an earlier test
        RadioService.theStation = null;
    }

    /**
     * Stops the stream and the now-playing poll, and closes the station screen (an open one would
     * keep taking events), which would outlive the test.
     */
    @After
    public void tearDown() throws Exception {
        RadioApp.getInstance().stopRadio();
        AppHost.settle(200);
        // This is null when the test has already destroyed the screen itself.
        if (stationScreen != null) stationScreen.destroy();
    }

    /** The station screen, started with the intent the app started it with. */
    private StationActivity open(Intent intent) {
        stationScreen = Robolectric.buildActivity(StationActivity.class, intent).setup();
        return stationScreen.get();
    }

    /** Job: a row's name plays the station and opens its screen, whose controls act on it. */
    @Test
    public void stationScreenFromAListRow() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(2000);
        // This is set after launch but before the FM bar tap, so the FM screen opens as a list.
        RadioApp.currentFMType = 1;   // the list view type, as Settings sets it
        main.findViewById(R.id.fmBar).performClick();
        AppHost.settleUntil(600, () -> main.findViewById(R.id.list_view) != null
                && main.<RecyclerView>findViewById(R.id.list_view).findViewHolderForAdapterPosition(0) != null);
        // Cleared just before the row tap, so the icon URL check below counts only requests made
        // from then on.
        StandInServer.requests().clear();
        main.<RecyclerView>findViewById(R.id.list_view).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.name).performClick();

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StationActivity.class.getName(), opened.getComponent().getClassName());
        StationActivity screen = open(opened);
        ImageView icon = screen.findViewById(R.id.station_icon_large);
        // Waits for both the loaded icon and the now-playing text.
        AppHost.settleUntil(600, () -> icon.getDrawable() != null && !"".equals(text(screen, R.id.youreListening)));

        assertEquals("89.1 - Джаз Бульвар", text(screen, R.id.station_name));
        assertTrue(StandInServer.requests().contains("stations.example/upload/bulvar.png"));
        // An icon other than the logo resource shows that the picture came from the server.
        assertNotEquals(R.mipmap.ic_logo_circle, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.white_pause_btn_bg, background(screen, R.id.station_play_pause));
        assertEquals("Трио Бульвар - Осенний Свинг", text(screen, R.id.youreListening));

        screen.findViewById(R.id.iconYoutube).performClick();
        // The now-playing text is URL-encoded into the query.
        assertEquals("https://www.youtube.com/results?search_query=" + Uri.encode("Трио Бульвар - Осенний Свинг"),
                shadowOf(screen).getNextStartedActivity().getData().toString());
        screen.findViewById(R.id.iconGoogle).performClick();
        Intent search = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("https://play.google.com/store/search?c=music&q=" + Uri.encode("Трио Бульвар - Осенний Свинг"), search.getData().toString());

        // another screen liking another station leaves the one shown here as it was
        RadioStation other = RadioService.selectedList.get(1);
        // The other station is liked and its event is posted, as another screen would do.
        RadioApp.setStationFav(main, other, true);
        EventBus.getDefault().post(new EventLike(EventLike.Action.LIKE, other));
        assertEquals(R.drawable.like_star_white, background(screen, R.id.stationLikeButton));
        // 105 is the shown station: liking it below is what puts it in the table.
        assertFalse(liked(105));

        screen.findViewById(R.id.stationLikeButton).performClick();
        assertEquals(R.drawable.like_star_red, background(screen, R.id.stationLikeButton));
        assertEquals("Вы добавили в избранное Джаз Бульвар", ShadowToast.getTextOfLatestToast());
        assertTrue(liked(105));

        screen.findViewById(R.id.station_play_pause).performClick();
        // After one second the button shows play; after another the now-playing line is empty and
        // its links are hidden.
        AppHost.settle(1000);
        assertEquals(R.drawable.white_play_btn_bg, background(screen, R.id.station_play_pause));
        AppHost.settle(1000);
        assertEquals("", text(screen, R.id.youreListening));
        assertEquals(View.GONE, screen.findViewById(R.id.iconYoutube).getVisibility());

        screen.findViewById(R.id.station_play_pause).performClick();
        AppHost.settle(1000);
        assertEquals(R.drawable.white_pause_btn_bg, background(screen, R.id.station_play_pause));

        // the closed screen stops polling what is playing: its line keeps a text that the poll never writes
        stationScreen.pause().stop().destroy();
        stationScreen = null;
        TextView listening = screen.findViewById(R.id.youreListening);
        listening.setText("closed");
        // Moves the clock past the 1000 ms steps in which the open screen had refreshed the line.
        AppHost.settle(1100);
        assertEquals("closed", listening.getText().toString());
    }

    private static boolean liked(int id) {
        return RadioApp.getInstance().getDbHelperInstance().query()
                .isItemExistInDB(DBHelper.TABLE_NAME_LIKED_STATIONS, DBHelper.ID, String.valueOf(id));
    }

    private static String text(StationActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int background(StationActivity screen, int id) {
        // Backgrounds are compared by the resource they were created from.
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }
}
