package ru.evlarix.evlarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import ru.evlarix.evlarix.data.Advertising;
import standin.StandInServer;

/**
 * Playing and stopping a station tapped in the FM list, and the audio ad before the first station.
 */
@RunWith(AppHost.Runner.class)
public class PlaybackTest {
    /**
     * The ad's request as StandInServer records it. Counting it shows whether the ad was fetched.
     */
    private static final String AD = "media-host.example/ads/preroll.mp3";

    private MainActivity activity;

    @Before
    public void setUp() {
        // frames only when settle moves the clock: endless animations (the station screen's) would
        // otherwise move it on their own
        ShadowChoreographer.setPaused(true);
        // a fresh process: no station from an earlier test
        RadioService.theStation = null;
    }

    /** Stops the stream and the now-playing poll, which would outlive the test. */
    @After
    public void tearDown() throws Exception {
        // A stream left running would keep posting work into the next test.
        RadioApp.getInstance().stopRadio();
        AppHost.settle(200);
    }

    /**
     * Job: a tapped station buffers, then plays, in the list and the notification; a second tap
     * stops it. The service's screen and Wi-Fi locks are held only while a station plays.
     */
    @Test
    public void playAndStopFromTheList() throws Exception {
        // Row 0 of the FM list.
        View row = openFmList(0);
        row.findViewById(R.id.mask_view).performClick();
        // anim_bg is the buffering mask, shown at once after the tap.
        settleUntilMask(row, R.drawable.anim_bg);
        assertEquals("Джаз Бульвар", text(activity.findViewById(R.id.fragmentFrame), R.id.currentStation));
        View notification = notification();
        assertEquals("Evlarix - Москва", text(notification, R.id.notification_line_one));
        assertEquals("Джаз Бульвар", text(notification, R.id.notification_line_two));
        assertEquals(R.mipmap.ic_pause_black, image(notification, R.id.notification_play));
        // The audio focus listener is the service itself. That is how the test reaches its lock
        // fields.
        Object service = shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        PowerManager.WakeLock wakeLock = ReflectionHelpers.getField(service, "wakeLock");
        WifiManager.WifiLock wifiLock = ReflectionHelpers.getField(service, "wifiLock");
        // Both locks are held from buffering on, not only once the station plays.
        assertTrue(wakeLock.isHeld() && wifiLock.isHeld());

        // pause_mask_station means playing, which comes after the 7-s delay.
        settleUntilMask(row, R.drawable.pause_mask_station);
        // The third line carries the now-playing title only while playing. It is empty again after
        // the stop below.
        assertEquals("Трио Бульвар - Осенний Свинг", text(notification(), R.id.notification_line_three));

        // A second tap on the playing row stops it.
        row.findViewById(R.id.mask_view).performClick();
        AppHost.settle(1000);
        assertEquals(R.drawable.play_mask_station, image(row, R.id.mask_view));
        notification = notification();
        assertEquals("Джаз Бульвар", text(notification, R.id.notification_line_two));
        assertEquals(R.mipmap.ic_play_arrow_black, image(notification, R.id.notification_play));
        assertEquals("", text(notification, R.id.notification_line_three));
        assertFalse(wakeLock.isHeld() || wifiLock.isHeld());

        // another station, this one a second later, then stop: the first play's delay must not restart it
        row(1).findViewById(R.id.mask_view).performClick();
        AppHost.settle(1000);
        assertTrue(wakeLock.isHeld() && wifiLock.isHeld());
        row.findViewById(R.id.mask_view).performClick();
        AppHost.settle(1000);
        row.findViewById(R.id.mask_view).performClick();
        // 7000 ms covers a full play delay, so a leftover delay task would have restarted row 0 by
        // now.
        AppHost.settle(7000);
        assertEquals(R.drawable.play_mask_station, image(row, R.id.mask_view));
        assertFalse(wakeLock.isHeld() || wifiLock.isHeld());
    }

    /** Job: the first play plays the first audio ad loaded at start, the station after it and the delay; later plays have no ad. */
    @Test
    public void audioAdBeforeTheFirstStation() throws Exception {
        View row = openFmList(0);
        // Cleared after the launch, so only requests made from the tap are counted. The ad was
        // loaded at start.
        StandInServer.requests().clear();
        row.findViewById(R.id.mask_view).performClick();
        settleUntilMask(row, R.drawable.anim_bg);
        settleUntilMask(row, R.drawable.pause_mask_station);
        // Exactly one fetch of the ad for the first play.
        assertEquals(1, Collections.frequency(StandInServer.requests(), AD));

        View second = row(1);
        second.findViewById(R.id.mask_view).performClick();
        settleUntilMask(second, R.drawable.anim_bg);
        settleUntilMask(second, R.drawable.pause_mask_station);
        // Still one: the second play does not fetch the ad again.
        assertEquals(1, Collections.frequency(StandInServer.requests(), AD));
    }

    /** With no audio ad loaded, the station starts after the delay alone. */
    @Test
    public void withoutAdTheStationStartsAfterTheDelay() throws Exception {
        View row = openFmList(0);
        // Cleared after the launch has loaded the ad, so the first play has no ad to play.
        Advertising.clear();
        StandInServer.requests().clear();
        row.findViewById(R.id.mask_view).performClick();
        settleUntilMask(row, R.drawable.anim_bg);
        settleUntilMask(row, R.drawable.pause_mask_station);
        assertEquals(0, Collections.frequency(StandInServer.requests(), AD));
    }

    /** Launches the app, opens the FM list (the list view type, as Settings sets it) and returns a row. */
    private View openFmList(int position) throws Exception {
        // A new activity for each test. The field lets row() find the list.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 2000 ms covers the start-up loading, the audio ad included.
        AppHost.settle(2000);
        // Set after the launch, so the FM bar opens the list layout, whose rows carry mask_view.
        RadioApp.currentFMType = 1;
        activity.findViewById(R.id.fmBar).performClick();
        AppHost.settleUntil(600, () -> row(position) != null);
        return row(position);
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.list_view);
        // null while the list is not shown or the row is not laid out. Callers poll until it is
        // not null.
        RecyclerView.ViewHolder holder = list == null ? null : list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Settles in short steps until the row shows the mask: buffering at once, playing after the
     * 7-s delay (which waits for earlier plays' delay tasks, run one at a time).
     */
    private static void settleUntilMask(View row, int mask) throws Exception {
        AppHost.settleUntil(600, () -> image(row, R.id.mask_view) == mask);
        // Asserted again so that a timeout fails showing the expected and actual mask.
        assertEquals(mask, image(row, R.id.mask_view));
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
        // The collapsed view is inflated into a throwaway parent to read its views. It is null
        // until the notification is posted.
        return notification == null ? null : notification.contentView.apply(context, new FrameLayout(context));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int image(View root, int id) {
        // Compares the resource the drawable was created from, so masks and icons are checked by
        // resource id.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
