package ru.evlarix.evlarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import ru.evlarix.evlarix.data.CityGenre;
import standin.StandInServer;

/**
 * The app's host under Robolectric, shared by the tests and StartApp: the stand-in server, an
 * audio/mpeg decoder, the services that the app starts, and a settle that drives the main looper.
 */
public class AppHost {

    /** Robolectric's runner, with the stand-in server up before RadioApp.onCreate asks it for ads. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws Exception {
            super(testClass);
            // This runs when the runner is built, before any test's Application is created.
            StandInServer.start();
        }
    }

    private static Application app;
    /**
     * Services keyed by class name; they are cleared when the Application changes, as it does
     * between tests.
     */
    private static final Map<String, Service> services = new HashMap<>();

    /**
     * Runs the main looper for about ms of clock and real time, starting the services that the
     * app has started; network, player and task threads run meanwhile.
     */
    public static void settle(long ms) throws Exception {
        // Robolectric's codec list is reset between tests, so the decoder is registered again on
        // every settle.
        decoder();
        // frames and view animations at the pace of these steps, not each one jumping the clock
        ShadowChoreographer.setPaused(true);
        // settle(100) is 10 steps, about 100 ms of both clock and real time. Started services are
        // delivered at each step.
        for (long t = 0; t < ms; t += 10) {
            startServices();
            // Advances the main looper's clock 10 ms and runs what falls due. The sleep then gives
            // other threads the same 10 ms of real time.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Settles in 100-ms steps until the condition holds, at most the given number of steps. */
    public static void settleUntil(int steps, BooleanSupplier condition) throws Exception {
        // The condition is checked before each step. At the cap this returns with the condition
        // false, and the caller's assertions report it.
        for (int i = 0; i < steps && !condition.getAsBoolean(); i++) settle(100);
    }

    /** Runs the steps and gives what other threads threw meanwhile: on a device, the app's crashes. */
    public static List<Throwable> crashesDuring(Steps steps) throws Exception {
        // Synchronized, because the handler adds from whichever thread threw.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            steps.run();
        } finally {
            // The earlier handler is restored even if the steps throw, so later tests do not have
            // their crashes collected here.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        return crashes;
    }

    public interface Steps {
        void run() throws Exception;
    }

    /**
     * Launches MainActivity as a fresh process would: no station, cities, favourites or recents
     * in memory, every genre, the FM grid as the media view.
     */
    public static MainActivity launchAfresh() throws Exception {
        RadioService.theStation = null;
        RadioService.citiesList = new ArrayList<>();
        RadioService.favStations = new ArrayList<>();
        RadioService.recentStations = new ArrayList<>();
        // Genre id 0 is the one the app treats as every genre.
        RadioService.currentGenre = new CityGenre(0, "Все жанры", true);
        RadioApp.currentMediaType = 0;
        RadioApp.currentFMType = 0;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(1500);
        return activity;
    }

    /** Opens the menu from the menu button, taps the item with the tag (null: close), delivers the result. */
    public static void chooseInMenu(MainActivity main, String tag) throws Exception {
        main.findViewById(R.id.mainMenuButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), intent.getComponent().getClassName());
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        View item = tag == null ? menu.findViewById(R.id.menu_close) : menu.findViewById(R.id.menu_items).findViewWithTag(tag);
        item.performClick();
        // Tapping a menu item, or close, must finish the menu.
        assertTrue(menu.isFinishing());
        // The menu always answers with RESULT_CANCELED here; the choice reaches MainActivity by
        // its own means.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        settle(500);
    }

    /** The subscriber takes events while its screen shows; after Back neither it nor the screen's fragment does. */
    public static void backUnsubscribes(MainActivity main, Object subscriber) throws Exception {
        assertTrue(EventBus.getDefault().isRegistered(subscriber));
        // The shown fragment is taken before Back, while the frame still holds it.
        Object shown = main.getFragmentManager().findFragmentById(R.id.fragmentFrame);
        main.onBackPressed();
        settle(300);
        assertFalse(EventBus.getDefault().isRegistered(subscriber));
        assertFalse(EventBus.getDefault().isRegistered(shown));
    }

    /** The texts of the views with the id under root, in layout order. */
    public static List<String> texts(View root, int id) {
        List<String> texts = new ArrayList<>();
        for (View v : all(root, id)) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    /** The views with the id under root (root included), in layout order. */
    public static List<View> all(View root, int id) {
        List<View> found = new ArrayList<>();
        // Depth-first, parent before children, which is layout order.
        if (root.getId() == id) found.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), id));
        return found;
    }

    /** Robolectric only records startService: create each service once and deliver the intents. */
    @SuppressWarnings("unchecked")
    private static void startServices() throws Exception {
        // A new Application means a new test: services built for the old one are dropped.
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            services.clear();
            // the launcher icon that a device's PackageManager gives, which Robolectric's lacks
            shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(app.getApplicationInfo().icon));
        }
        Intent intent;
        // getNextStartedService takes each intent off the queue, so each intent is delivered once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name))
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get());
            services.get(name).onStartCommand(intent, 0, 0);
        }
    }

    /** A decoder for the streams' MP3 that gives 1152 stereo 16-bit samples of silence a frame. */
    private static void decoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        // Reset before adding, so repeated calls leave exactly one decoder registered.
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("standin.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build())
                .build());
        ShadowMediaCodec.addDecoder("standin.mp3.decoder",
                new ShadowMediaCodec.CodecConfig(4096, 1152 * 4, (in, out) -> out.position(1152 * 4)));
    }
}
