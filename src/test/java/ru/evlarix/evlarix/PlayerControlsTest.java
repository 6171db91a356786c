package ru.evlarix.evlarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.AsyncTask;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;


/**
 * Next and previous, the notification's buttons, the media session's actions and audio focus,
 * acting on a station played from the FM list.
 */
@RunWith(AppHost.Runner.class)
public class PlayerControlsTest {
    private MainActivity activity;
    /**
     * Kept so tearDown can destroy the station screen if a test opened one.
     */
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
        // Destroyed after the stop has settled, and only when a test opened it.
        if (stationScreen != null) stationScreen.destroy();
    }

    /** The station screen, started with the intent the app started it with. */
    private StationActivity open(Intent intent) {
        // The intent is the one the app started, so the screen gets the station the app chose.
        stationScreen = Robolectric.buildActivity(StationActivity.class, intent).setup();
        return stationScreen.get();
    }

    /** Job: next and previous in the station screen (no wrap), from the notification and from the media session. */
    @Test
    public void nextAndPrevious() throws Exception {
        openFmList();
        // Rows that are not laid out have no view holder, so the list is scrolled until row 5
        // exists.
        activity.<RecyclerView>findViewById(R.id.list_view).scrollToPosition(5);
        AppHost.settleUntil(600, () -> row(5) != null);
        // Tapping the name, unlike the mask, also starts the station screen. Its intent is read
        // from the application.
        row(5).findViewById(R.id.name).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        StationActivity screen = open(opened);
        AppHost.settle(1000);
        assertEquals("106.2 - Столица FM", text(screen.getWindow().getDecorView(), R.id.station_name));

        // Row 5 is the last station. Next from it stays on it, here and at the second
        // dispatchNext, because the list does not wrap.
        screen.findViewById(R.id.station_btn_next).performClick();
        AppHost.settle(500);
        assertPlaying("Столица FM");
        screen.findViewById(R.id.station_btn_prev).performClick();
        AppHost.settle(500);
        assertPlaying("Народное Радио");
        assertEquals("105.7 - Народное Радио", text(screen.getWindow().getDecorView(), R.id.station_name));

        clickNotification(R.id.notification_play_prev);
        assertPlaying("Маяк Новостей");
        clickNotification(R.id.notification_play_next);
        assertPlaying("Народное Радио");

        session("dispatchNext");
        assertPlaying("Столица FM");
        session("dispatchNext");
        assertPlaying("Столица FM");
        session("dispatchPrevious");
        assertPlaying("Народное Радио");

        // the screen's previous moves from the station that the notification went to
        clickNotification(R.id.notification_play_prev);
        screen.findViewById(R.id.station_btn_prev).performClick();
        // Two steps back from where dispatchPrevious left off, one from the notification and one
        // from the screen.
        assertPlaying("Ритм Рекорд");

        // A cancelled play's delay task still sleeps out its delay and the next one waits for it:
        // let the quick plays' tasks end here, not in the next test.
        CountDownLatch drained = new CountDownLatch(1);
        // A task on SERIAL_EXECUTOR runs only after every task queued before it. Its countDown
        // therefore marks that all earlier delay tasks have ended.
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        while (!drained.await(0, TimeUnit.SECONDS)) AppHost.settle(100);
        // One more step for work those tasks posted back.
        AppHost.settle(100);
    }

    /** Job: the notification's play/pause, open the player and close. */
    @Test
    public void notificationButtons() throws Exception {
        openFmList();
        row(0).findViewById(R.id.name).performClick();
        // Takes the screen's intent off the queue, so the later getNextStartedActivity returns the
        // notification's.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        settleUntilMask(row(0), R.drawable.pause_mask_station);

        clickNotification(R.id.notification_play);
        assertEquals(R.drawable.play_mask_station, image(row(0), R.id.mask_view));
        assertEquals(R.mipmap.ic_play_arrow_black, image(notification(), R.id.notification_play));
        clickNotification(R.id.notification_play);
        // Play from the notification starts buffering again; it does not start playing at once.
        settleUntilMask(row(0), R.drawable.anim_bg);
        assertEquals(R.mipmap.ic_pause_black, image(notification(), R.id.notification_play));

        // Tapping line two of the notification opens the station screen.
        clickNotification(R.id.notification_line_two);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        StationActivity screen = open(opened);
        AppHost.settle(500);
        assertEquals("89.1 - Джаз Бульвар", text(screen.getWindow().getDecorView(), R.id.station_name));

        // Waits until the station plays, so the close is checked on a playing station.
        settleUntilMask(row(0), R.drawable.pause_mask_station);
        // Collapse stops playback and removes the notification altogether.
        clickNotification(R.id.notification_collapse);
        assertEquals(R.drawable.play_mask_station, image(row(0), R.id.mask_view));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(RadioService.NOTIFICATION_ID));
    }

    /** Job: the media session's pause stops the station like the stop button, its play restarts it. */
    @Test
    public void mediaSessionPauseAndPlay() throws Exception {
        openFmList();
        row(0).findViewById(R.id.mask_view).performClick();
        settleUntilMask(row(0), R.drawable.anim_bg);

        session("dispatchPause");
        // Pause acts like stop: play mask, play icon and an empty now-playing line.
        assertEquals(R.drawable.play_mask_station, image(row(0), R.id.mask_view));
        View notification = notification();
        assertEquals(R.mipmap.ic_play_arrow_black, image(notification, R.id.notification_play));
        assertEquals("", text(notification, R.id.notification_line_three));

        session("dispatchPlay");
        settleUntilMask(row(0), R.drawable.anim_bg);
        assertEquals(R.mipmap.ic_pause_black, image(notification(), R.id.notification_play));
    }

    /** Job: a stop and the media session's play and pause that come before any station played do nothing; a station plays after them. */
    @Test
    public void stopAndMediaSessionBeforeAnyPlay() throws Exception {
        openFmList();
        Context app = RuntimeEnvironment.getApplication();
        // A stop sent straight to the service before any station has played.
        app.startService(new Intent(app, RadioService.class).setAction(RadioService.SERVICE_ACTION_STOP));
        AppHost.settle(500);
        // AppHost keeps started services in a static map by class name. No focus request exists
        // yet to reach the service through, as session(String) does.
        Map<String, Service> services = ReflectionHelpers.getStaticField(AppHost.class, "services");
        session(services.get(RadioService.class.getName()), "dispatchPlay");
        session(services.get(RadioService.class.getName()), "dispatchPause");
        // No notification was posted: the stop and both session actions did nothing.
        assertNull(shown());

        row(0).findViewById(R.id.mask_view).performClick();
        settleUntilMask(row(0), R.drawable.anim_bg);
        assertEquals(R.mipmap.ic_pause_black, image(notification(), R.id.notification_play));
    }

    /** Job: losing audio focus stops the station, notification included; ducking halves the volume until focus returns. */
    @Test
    public void audioFocus() throws Exception {
        openFmList();
        row(0).findViewById(R.id.mask_view).performClick();
        AppHost.settle(1000);
        // The focus request's listener is the service. Its player field gives the volume that
        // ducking changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        SimpleExoPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(focus, "mainRadioPlayer"), "player");

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking sets exactly 0.5, and regaining focus sets exactly 1.
        assertEquals(0.5f, player.getVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player.getVolume(), 0);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Permanent loss stops the station, as the mask and notification then show.
        AppHost.settle(500);
        assertEquals(R.drawable.play_mask_station, image(row(0), R.id.mask_view));
        assertEquals(R.mipmap.ic_play_arrow_black, image(notification(), R.id.notification_play));
    }

    /** Launches the app and opens the FM list (the list view type, as Settings sets it). */
    private void openFmList() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(2000);
        RadioApp.currentFMType = 1;
        activity.findViewById(R.id.fmBar).performClick();
        AppHost.settleUntil(600, () -> row(0) != null);
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.list_view);
        RecyclerView.ViewHolder holder = list == null ? null : list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Settles in short steps until the row shows the mask: buffering at once, playing after the
     * 7-s delay (which waits for earlier plays' delay tasks, run one at a time).
     */
    private static void settleUntilMask(View row, int mask) throws Exception {
        AppHost.settleUntil(600, () -> image(row, R.id.mask_view) == mask);
        assertEquals(mask, image(row, R.id.mask_view));
    }

    /** The notification names the station, once its icon has loaded. */
    private static void assertPlaying(String station) throws Exception {
        // Polls until line two names this station, because the notification is posted only after
        // its icon loads. The assertion then fails with both names if it never does.
        AppHost.settleUntil(600, () -> shown() != null && station.equals(text(shown(), R.id.notification_line_two)));
        assertEquals(station, text(notification(), R.id.notification_line_two));
    }

    /** The notification's collapsed view, as the system would draw it, once posted (its icon loads first). */
    private static View notification() throws Exception {
        AppHost.settleUntil(600, () -> shown() != null);
        return shown();
    }

    private static View shown() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(RadioService.NOTIFICATION_ID);
        return notification == null ? null : notification.contentView.apply(context, new FrameLayout(context));
    }

    /** A tap on a view of the notification: its PendingIntent goes to RadioService. */
    private static void clickNotification(int id) throws Exception {
        // The tap fires the notification's PendingIntent. The settle lets RadioService act on it.
        notification().findViewById(id).performClick();
        AppHost.settle(500);
    }

    /** The system passing a controller's action (dispatchPlay, dispatchNext...) to RadioService's media session. */
    private static void session(String action) throws Exception {
        // The last focus request's listener is the service now playing, so the action reaches its
        // session.
        session(shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener, action);
    }

    /** The same, to the given RadioService. */
    private static void session(Object service, String action) throws Exception {
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mMediaSessionCompat");
        // The framework session's dispatch methods take the caller as a RemoteUserInfo. The
        // package name and zero ids only fill that argument.
        ReflectionHelpers.callInstanceMethod((MediaSession) session.getMediaSession(), action,
                ClassParameter.from(RemoteUserInfo.class, new RemoteUserInfo("headset", 0, 0)));
        // Lets the service act on the action before the caller checks the result.
        AppHost.settle(500);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int image(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
