/*
 * Runs background radio playback as a media browser service. Start intents, sent by app screens or
 * by the service's own notification buttons, and media-session callbacks from headsets or
 * Bluetooth lead to one of four things: play, one of two stop methods, station switching done by
 * RadioApp, or opening the station screen. play starts the MainRadioPlayer, takes the wake and
 * Wi-Fi locks, marks the session as playing and starts a poll every three seconds that fetches
 * now-playing text and redraws the notification. The notification is drawn only after Picasso
 * delivers the station icon to a BitmapTarget, which also pushes that icon into the session
 * metadata. Public static fields hold lists, search settings and theStation for screens to share,
 * and the service reads theStation whenever it plays, stops or rebuilds the notification.
 */
package ru.evlarix.evlarix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.evlarix.evlarix.data.CityGenre;
import ru.evlarix.evlarix.data.Constants;
import ru.evlarix.evlarix.data.RadioStation;
import ru.evlarix.evlarix.database.DBHelper;
import ru.evlarix.evlarix.io.CustomBuffer;
import ru.evlarix.evlarix.players.MainRadioPlayer;
import ru.evlarix.evlarix.tools.Tools;

/**
 * Extends MediaBrowserServiceCompat so that it can own a MediaSessionCompat and publish its token,
 * and takes audio focus changes itself; the annotation limits it to API 21 and up.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RadioService extends MediaBrowserServiceCompat implements AudioManager.OnAudioFocusChangeListener {


    /** Сервис -------------------------------  */
    private static final String LOG_TAG = "LOG_TAG_" + RadioService.class.getSimpleName();

    /**
     * Public actions that callers put on the start intent. PLAY asks for audio focus first and
     * then plays theStation, and STOP ends playback; both are dispatched in onStartCommand.
     */
    public static final String SERVICE_ACTION_PLAY = "ru.evlarix.evlarix.PLAY";
    public static final String SERVICE_ACTION_STOP = "ru.evlarix.evlarix.STOP";
   

    /** для запуска активити по клику на нашу нотификацию */
    private static final String NOTIFICATION_INTENT_PLAY_PAUSE = "ru.evlarix.evlarix.INTENT_PLAYPAUSE";
    /**
     * Actions carried by the notification's buttons. They come back through onStartCommand, where
     * the play/pause, cancel and open-player handlers first overwrite the station-id extra with
     * lastRadioID.
     */
    private static final String NOTIFICATION_INTENT_CANCEL = "ru.evlarix.evlarix.INTENT_CANCEL";
    /**
     * Redraws the notification for theStation without touching playback, and does nothing while
     * theStation is null.
     */
    private static final String NOTIFICATION_INTENT_REBUILD = "ru.evlarix.evlarix.INTENT_REBUILD";
    private static final String INTENT_OPEN_PLAYER_FROM_NOTIFICATION = "INTENT_OPENPLAYER_FROM_NOTIFICATION";


    /**
     * Opens StationActivity through openStationActivity, which also keeps track of the table the
     * list came from; NEXT and PREV below hand station switching to RadioApp.
     */
    private static final String INTENT_OPEN_PLAYER = "ru.evlarix.evlarix.INTENT_OPENPLAYER";
    private static final String SERVICE_ACTION_NEXT = "ru.evlarix.evlarix.NEXT";
    private static final String SERVICE_ACTION_PREV = "ru.evlarix.evlarix.PREV";

    /**
     * Station id extra. Notification intents fill it, play(Intent) copies it into stationId with 0
     * as the default, and openStationActivity forwards it to StationActivity.
     */
    public static final String SERVICE_EXTRA_STATION_ID = "ru.evlarix.evlarix.STATION_ID";
    /**
     * Genre id extra, read with -1 as the default and passed on to runReadDbTask.
     */
    private static final String SERVICE_EXTRA_GENRE_ID = "ru.evlarix.evlarix.SERVICE_EXTRA_GENRE_ID";



    /**
     * Plays the stream; its isPlaying() result decides which way the notification's play/pause
     * toggle goes.
     */
    private MainRadioPlayer mainRadioPlayer;
    private MediaSessionCompat mMediaSessionCompat;
    /**
     * Assigned in onCreate; buildNotification checks it for null before notifying.
     */
    private NotificationManager notificationManager = null;


    /**
     * Station the session callbacks, the poller and the metadata work on. play(Intent), both stops
     * and openStationActivity copy theStation into it; before any of them runs it is null, which
     * is why onPlay checks it.
     */
    private RadioStation radioStation;
    /**
     * Written by play and by both stops, and read on the HTTP callback thread. Because a stop sets
     * it false, a poll reply that arrives after the stop yields empty text.
     */
    private boolean isPlaying;
    private int stationId;
    /**
     * Null until the first openStationActivity. After that, a request for the same table only
     * finds currentInd again, while a different table replaces it and starts runReadDbTask. It is
     * also put into the notification's intents.
     */
    private String tableName;


    /**
     * Extra key for the table name that comes with INTENT_OPEN_PLAYER and with the notification
     * intents.
     */
    public static final String TABLE_FOR_STATION_ACTIVITY = "ru.evlarix.evlarix.TABLE_FOR_STATION_ACTIVITY";

    /**
     * буфферы и списки для работы с БД
     */
    private CustomBuffer stationsBuffer;
    /**
     * Station ids of the current list. Both index lookups skip the search while it is null, and
     * leave currentInd unchanged when the id is absent.
     */
    private ArrayList<Integer> radiosIDList;


    /**
     * Sent to the session as the track number in initMediaSessionMetadata.
     */
    private int currentInd; /** текущий индекс для listview текущего списка*/

    /**
     * -1 from onCreate until the first notification is built; buildNotification sets it to the id
     * of the station it draws.
     */
    private int lastRadioID; /** последняя радиостанция*/






    /**   объекты лежащие здесь в плеере, доступны из любой активити */




    public static boolean startSearch;
    /**
     * Search settings shared between screens. searchCity starts at Constants.ALL_STATIONS and
     * searchGenre at 0.
     */
    public static String searchRequest = "";
    public static int searchCity = Constants.ALL_STATIONS;
    public static int searchGenre = 0;
    public static String currentTZ = "UTC+0";

    /**
     * Station the screens have selected. play(Intent), both stops, REBUILD and the open-player
     * actions all read it, so it has to be set before PLAY is sent.
     */
    public static RadioStation theStation;
    public static CityGenre theCity;
    public static ArrayList<CityGenre> citiesList = new ArrayList<>();
    public static ArrayList<CityGenre> genresList = new ArrayList<>();
    public static CityGenre currentGenre = new CityGenre(0, "Все жанры", true);
    public static ArrayList<RadioStation> fmGridStations = new ArrayList<>();
    public static ArrayList<RadioStation> fmListStations = new ArrayList<>();
    public static ArrayList<RadioStation> inetStations = new ArrayList<>();
    public static ArrayList<RadioStation> abroadStations = new ArrayList<>();
    public static ArrayList<RadioStation> recentStations = new ArrayList<>();
    public static ArrayList<RadioStation> favStations = new ArrayList<>();
    public static ArrayList<RadioStation> foundStations = new ArrayList<>();
    public static ArrayList<RadioStation> inetIndexStations = new ArrayList<>();
    

    /**
     * ArrayList<RadioStation> selectedList - Список станций, выбранных в LIstView,  ID станции из базы (int) и сам список (тоже)
     * читаем из базы для ListView and CardView
     */

    public static ArrayList<RadioStation> selectedList = new ArrayList<>();
   
    /**
     * One id for the player notification, so each notify replaces the previous one and each cancel
     * removes it.
     */
    public static final int NOTIFICATION_ID = 777;

    /**
     * Last icon that Picasso loaded. Only onBitmapLoaded sets it, and it is kept across stations,
     * so play puts the previous station's icon into the session until the new one arrives. The
     * poller redraws the notification only once this is non-null.
     */
    private Bitmap radioBitmap;
    private AudioManager audioManager;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;


    @Override
    public void onCreate() {
        super.onCreate();


        //Включаем WakeLock, чтобы ЦП с экраном не спали, пока радио играет
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A screen-dim wake lock is held for at most one hour. Stop and destroy release it, and
        // each play takes it again.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "WakeLockTag");
        wakeLock.acquire(60 * 60 * 1000L /*60 minutes*/);

        //Включаем Wi-Fi WifiLock, чтобы Wi-Fi модуль не спал, пока радио играет
        Tools.setWIFINeverSleepPolicy(getApplicationContext());
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        Tools.setWIFINeverSleepPolicy(getApplicationContext());
        // The Wi-Fi lock has no timeout. Stop and destroy release it, and each play takes it again.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "WifiLockTag");
        wifiLock.acquire();


        mainRadioPlayer = new MainRadioPlayer();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        initMediaSession();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any notification with the player id that is still showing when the service is
        // created.
        notificationManager.cancel(NOTIFICATION_ID);

        //чтение из базы указанной таблицы
        stationsBuffer = new CustomBuffer(Constants.STATION_BUFFER_SIZE);
        // With -1 here, a play/pause or cancel tap that comes before the first notification is
        // built carries -1 as the station id.
        lastRadioID = -1;
        // Fills stationsBuffer from the recent-stations table on a background thread; onCreate
        // returns without waiting for it.
        readStationsBuffer();

    }


    private int scheduleCount = 0;


    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {

        Log.d(LOG_TAG, "onStartCommand() ");

        // Gives hardware media-button intents to the session first, and through it to
        // mMediaSessionCallback; other intents are then handled by the action switch below.
        MediaButtonReceiver.handleIntent(mMediaSessionCompat, intent);

        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }

        Log.d(LOG_TAG, "onStartCommand() " + intent.getAction());


        switch (intent.getAction())
        {
            case SERVICE_ACTION_PLAY:
                // Playback starts only when focus is granted. A refused request leaves the service
                // exactly as it was.
                int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    play(intent);
                }
                break;
            case SERVICE_ACTION_STOP:
                stop(intent);
                break;
            case NOTIFICATION_INTENT_PLAY_PAUSE:
                // The notification's PendingIntent may hold an older station id, so the id of the
                // station it was last drawn for is put in its place. The toggle follows the
                // player's own state, not the isPlaying field.
                intent.putExtra(SERVICE_EXTRA_STATION_ID, lastRadioID);
                if (mainRadioPlayer.isPlaying()) {
                    stop(intent);
                } else {
                    play(intent);
                }
                break;
            case NOTIFICATION_INTENT_CANCEL:
                intent.putExtra(SERVICE_EXTRA_STATION_ID, lastRadioID);
                if (mainRadioPlayer.isPlaying()) {
                    stop(intent);
                }
                // The notification is cancelled whether or not anything was playing.
                notificationManager.cancel(NOTIFICATION_ID);
                break;
            case NOTIFICATION_INTENT_REBUILD:
                Log.d(LOG_TAG, "ru.evlarix.evlarix.INTENT_REBUILD");
                if (theStation != null) {
                    initNotificationBuild(theStation);
                }
                break;
            case INTENT_OPEN_PLAYER_FROM_NOTIFICATION:
                intent.putExtra(SERVICE_EXTRA_STATION_ID, lastRadioID);
                openPlayerFromNotification(intent);
                // Collapses the notification shade so that the opened screen can be seen.
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                break;
            case SERVICE_ACTION_NEXT:
                // RadioApp chooses the station; the service keeps no list position for skipping.
                playNextStation();
                break;
            case SERVICE_ACTION_PREV:
                playPreviousStation();
                break;
            case INTENT_OPEN_PLAYER:
                openStationActivity(intent);
                break;
        }

        // START_NOT_STICKY on every path, so a service killed by the system is not recreated with
        // a null intent.
        return START_NOT_STICKY;

    }

    /**
     * при потере фокуса (например при звонке)  пауза
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        String focusChangeDesc = "";

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusChangeDesc = "AUDIOFOCUS_GAIN";

                // Restores full volume after a duck.
                mainRadioPlayer.setVolumeNormal();
                break;
            // Both a permanent and a temporary focus loss stop the stream rather than pausing it,
            // by the STOP action's path (poll, session and notification included).
            // Regaining focus only restores volume; it does not restart playback.
            case AudioManager.AUDIOFOCUS_LOSS:
                focusChangeDesc = "AUDIOFOCUS_LOSS";
                stop(null);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusChangeDesc = "AUDIOFOCUS_LOSS_TRANSIENT";
                stop(null);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusChangeDesc = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                // Ducking only halves the volume; playback and polling go on.
                mainRadioPlayer.setVolumeHalf();
                break;
        }

        Log.d(LOG_TAG, " onAudioFocusChange: " + focusChangeDesc);

    }

    @Nullable
    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // We don't support browsing media; only our own package gets a root.
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new BrowserRoot(getString(R.string.app_name), null);
        }

        // A null root refuses the connection from any other package.
        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // The browse tree is empty: the result is null for any parent id.
        result.sendResult(null);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        notificationManager.cancel(NOTIFICATION_ID);
        // cancelAll also removes any other notification the app has posted, not only the player's.
        notificationManager.cancelAll();

        return super.onUnbind(intent);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the task takes down the notification but leaves playback running.
        notificationManager.cancel(NOTIFICATION_ID);
        notificationManager.cancelAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        audioManager.abandonAudioFocus(this);
        // The stream, the poll and the locks end with the service.
        mainRadioPlayer.stop();
        if (executor != null) executor.shutdownNow();
        releaseLocks();
        mMediaSessionCompat.release();
        notificationManager.cancel(NOTIFICATION_ID);
        notificationManager.cancelAll();
    }

    /**
     * Init MediaSession.
     */
    private void initMediaSession()
    {

        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        // The receiver component lets media buttons reach the service through MediaButtonReceiver,
        // so they arrive in onStartCommand, where handleIntent passes them on to the callback.
        mMediaSessionCompat = new MediaSessionCompat(this, LOG_TAG, mediaButtonReceiver, null);

        mMediaSessionCompat.setCallback(mMediaSessionCallback);

        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        Intent mediaButton = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButton.setClass(this, MediaButtonReceiver.class);
        final PendingIntent mbrIntent = PendingIntent.getBroadcast(
                this, 0, mediaButton, 0);
        mMediaSessionCompat.setMediaButtonReceiver(mbrIntent);

        // Publishing the token lets controllers that connect to this browser service find the
        // session.
        setSessionToken(mMediaSessionCompat.getSessionToken());

    }

    /**
     * Routes transport controls: play resumes radioStation, pause goes to stop(int), and the skips
     * go to RadioApp's station switching.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            Log.d(LOG_TAG, " onPlay() ");
            // Before any station was played in this service there is nothing to play.
            if (radioStation != null)
                play(radioStation);
        }

        @Override
        public void onPause() {
            super.onPause();
            Log.d(LOG_TAG, " onPause() ");
            stop(lastRadioID);
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            Log.d(LOG_TAG, " onSkipToNext() ");
            playNextStation();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();

            Log.d(LOG_TAG, " onSkipToPrevious() ");
            playPreviousStation();
        }
    };

    /**
     * Publishes the station to the session. The icon, or the launcher icon when it is null, goes
     * into all three image keys, the app name into artist and album, and the station name into the
     * title. For a station with a nonzero freq the album becomes the current city's name. A null
     * station is replaced by an empty RadioStation, and a null name is set to "" on the passed
     * object itself.
     */
    private void initMediaSessionMetadata(RadioStation station, Bitmap radioImage)
    {
        //Notification img for bluetooth
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

        //Empty Notification img if internet connection disabled
        metadataBuilder.putBitmap(
                MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, radioImage == null ?
                        BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher) : radioImage);
        //Notification img for bluetooth
        metadataBuilder.putBitmap(
                MediaMetadataCompat.METADATA_KEY_ART, radioImage == null ?
                        BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher) : radioImage);
        //Notification img for bluetooth
        metadataBuilder.putBitmap(
                MediaMetadataCompat.METADATA_KEY_ALBUM_ART, radioImage == null ?
                        BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher) : radioImage);

        //Notification radio name for bluetooth
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getString(R.string.app_name));
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getString(R.string.app_name));


        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "Display Title");
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "Display Subtitle");

        //Notification radio name for bluetooth
        if (station == null) {
            station = new RadioStation();
        }
        if (station.name == null) {
            station.name = "";
        }
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, station.name);


        if(station.freq != 0){
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, RadioApp.getInstance().loadCurrentCity().getName());
        }


        // The track count is fixed at 1, so controllers see a single track whatever currentInd is.
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, currentInd);
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 1);

        mMediaSessionCompat.setMetadata(metadataBuilder.build());
    }

    /**
     * While playing, the session offers pause; in any other state it offers play. The toggle and
     * both skips are offered in every state. The position is unknown and the speed is 0, since a
     * live stream has nothing to seek.
     */
    private void setMediaPlaybackState(int state) {

        PlaybackStateCompat.Builder playbackstateBuilder = new PlaybackStateCompat.Builder();

        if (state == PlaybackStateCompat.STATE_PLAYING) {
            Log.d(LOG_TAG, "setMediaPlaybackState() state == PlaybackStateCompat.STATE_PLAYING");
            playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
        } else {
            Log.d(LOG_TAG, "setMediaPlaybackState() state == " + state);
            playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
        }

        playbackstateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0);
        mMediaSessionCompat.setPlaybackState(playbackstateBuilder.build());

    }

    /**
     * The extra only goes into stationId. The station actually played is theStation, which is also
     * kept in radioStation for the session callbacks and the poller.
     */
    private void play(Intent intent) {

        stationId = intent.getIntExtra(SERVICE_EXTRA_STATION_ID, 0);
        radioStation = theStation;

        play(radioStation);
    }

    private ScheduledExecutorService executor;
    private void play(RadioStation station) {

        scheduleCount = 0;
        // Only one poller exists at a time: the previous one is shut down and its text cleared
        // before the new one starts.
        if (executor != null){
            executor.shutdownNow();
            nowPlaying="";

        }
        isPlaying = true;
        // A stop releases both locks, so they are taken again here, the wake lock for another
        // hour.
        if (!wakeLock.isHeld()) wakeLock.acquire(60 * 60 * 1000L /*60 minutes*/);
        if (!wifiLock.isHeld()) wifiLock.acquire();
        executor = Executors.newScheduledThreadPool(1);
        // First run at once, then every 3 seconds, until stop, onDestroy or the next play shuts
        // the executor down. Each run posts the station's stream as the form field streamingUrl
        // and only enqueues the call, so the executor thread does not wait for the reply.
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                FormBody formBody = new FormBody.Builder()
                        .add("streamingUrl", station.stream)
                        .build();
                Request request = new Request.Builder()
                        .url("https://stream-info.example/ajax/Radio/getArtistSong")
                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .post(formBody)
                        .build();

                client.newCall(request).enqueue(new okhttp3.Callback() {
                    // A failed request leaves nowPlaying as it was; the next tick tries again.
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    }

                    // Runs on OkHttp's thread. The redraw uses the radioStation field and
                    // radioBitmap, so it waits until an icon has loaded at least once.
                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) {
                        try {
                            if (isPlaying) {
                                nowPlaying = response.body().string().trim();
                            } else {
                                nowPlaying = "";
                            }
                            if (radioStation != null && radioBitmap != null) {
                                buildNotification(radioStation, radioBitmap);
                            }
                        } catch (IOException e) {
                            // Reading the body can fail with an IOException; nowPlaying then keeps
                            // its previous text.
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, 0, 3, TimeUnit.SECONDS);


        // Uses the radioStation field and the last loaded icon; the BitmapTarget replaces the icon
        // when Picasso delivers the new one.
        initMediaSessionMetadata(radioStation, radioBitmap);
        setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);

        // An active session receives media buttons and shows up in system media controls.
        mMediaSessionCompat.setActive(true);

        RadioApp.getInstance().setCurrentStation(station);
        mainRadioPlayer.play(station);
        // The notification appears only after the icon load finishes.
        initNotificationBuild(station);

    }


    /**
     * Latest trimmed now-playing text. It is empty while stopped and until the first reply, is
     * written on the HTTP callback thread, and is shown as the notification's third line.
     */
    public static String nowPlaying= "";


    private void playNextStation()
    {
        RadioApp.getInstance().playNext();
    }

    private void playPreviousStation()
    {
        RadioApp.getInstance().playPrev();
    }

    /** Lets the screen and Wi-Fi sleep again; play takes both locks again. */
    private void releaseLocks() {
        if (wakeLock.isHeld()) wakeLock.release();
        if (wifiLock.isHeld()) wifiLock.release();
    }

    /**
     * The intent is never read, which is why focus loss can pass null. Playback, polling and the
     * locks stop first. Then, if RadioApp has a current station, the session goes to STOPPED, its
     * metadata and RadioApp's station are reset, and the notification is rebuilt.
     */
    private void stop(Intent intent) {

        mainRadioPlayer.stop();
        // If STOP arrives before any play, there is no poll to shut down yet.
        if (executor != null) executor.shutdownNow();
        isPlaying = false;
        nowPlaying="";
        releaseLocks();
        // When no current station is set, only playback, polling and the locks stop. The
        // media-session state and notification are left exactly as they were.
        if (RadioApp.getInstance().getCurrentStation() == null) {
            return;
        }
        // From here theStation replaces radioStation, so a stop also moves the service onto
        // whatever station the screens selected last.
        stationId = theStation.id;
        radioStation = theStation;


        setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);
        initMediaSessionMetadata(radioStation, radioBitmap);

        RadioApp.getInstance().setCurrentStation(radioStation);
        initNotificationBuild(radioStation);
    }

    /**
     * This is the pause path from the media session (Bluetooth and headset buttons). Like
     * stop(Intent), it shuts down the metadata poller and clears isPlaying. The radioID argument
     * is not used.
     */
    private void stop(int radioID) {

        // Unlike stop(Intent), this path sets the session state and metadata before the player
        // stops and before the current-station check, and uses the radioStation held before this
        // call.
        setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);
        initMediaSessionMetadata(radioStation, radioBitmap);

        radioStation = theStation;
        RadioApp.getInstance().setCurrentStation(radioStation);
        mainRadioPlayer.stop();
        if (executor != null) executor.shutdownNow();
        isPlaying = false;
        nowPlaying = "";
        releaseLocks();

        if (RadioApp.getInstance().getCurrentStation() == null) {
            return;
        }
        initNotificationBuild(radioStation);
    }

    /**
     * The intent is not read: the screen opens on theStation, with selectedList as its list, both
     * taken from the static fields.
     */
    private void openPlayerFromNotification(Intent intent)
    {
        Log.d("---","from notification: "+ RadioService.selectedList.size() );
        RadioApp.getInstance().openStationActivity(theStation, selectedList);
    }

    /**
     * запускаем активити плеера
     *
     * @param intent интент
     */
    private void openStationActivity(Intent intent) {

        // Copied first so that the index search below matches the selected station.
        radioStation = theStation;

        // First open: remember the table and start the background index lookup.
        if (tableName == null) {
            tableName = intent.getStringExtra(TABLE_FOR_STATION_ACTIVITY);
            runReadDbTask(tableName, intent.getIntExtra(SERVICE_EXTRA_GENRE_ID, -1));
        } else {
            // Same table as last time: the station's position in radiosIDList is searched on this
            // thread.
            if (tableName.equals(intent.getStringExtra(TABLE_FOR_STATION_ACTIVITY))) {
                if (radiosIDList != null) {
                    for (int i = 0; i < radiosIDList.size(); i++) {
                        if (radiosIDList.get(i) == radioStation.id) {
                            currentInd = i;
                            break;
                        }
                    }
                }
            } else {
                // Different table: switch to it and run the lookup again. StationActivity starts
                // without waiting for that thread.
                tableName = intent.getStringExtra(TABLE_FOR_STATION_ACTIVITY);
                runReadDbTask(tableName, intent.getIntExtra(SERVICE_EXTRA_GENRE_ID, -1));
            }
        }
        Intent activityIntent = new Intent(this, StationActivity.class);
        // NEW_TASK is required to start an activity from a service context.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The station id is forwarded from the incoming intent with 0 as the default; the table
        // goes under the key that StationActivity reads.
        activityIntent.putExtra(SERVICE_EXTRA_STATION_ID, intent.getIntExtra(SERVICE_EXTRA_STATION_ID, 0));
        activityIntent.putExtra("ru.evlarix.evlarix.TABLE_KEY", tableName);
        startActivity(activityIntent);
    }

    /**
     * Инициаллизируем нотификацию ru.evlarix.evlarix.Notification
     */
    private void initNotificationBuild(RadioStation radioStation) {
        // The load is asynchronous. The notification is built only in the target callbacks, so
        // nothing is shown until the icon loads or fails. Picasso holds targets weakly, so the
        // service keeps the last one.
        notificationTarget = new BitmapTarget(radioStation);
        // The error drawable never becomes the notification icon, because onBitmapFailed
        // substitutes ic_logo_circle_drawer for it.
        RadioApp.getInstance()
                .getPicassoInstance()
                .load(radioStation.icon)
                .error(R.mipmap.ic_logo_circle)
                .into(notificationTarget);
    }

    /**
     * Each initNotificationBuild replaces it, so only the newest pending load is kept reachable by
     * the service.
     */
    private BitmapTarget notificationTarget;

    /**
     * ru.evlarix.evlarix.Notification строим нотифакацию
     * @param radioStation станция, которую играем, если нажата пауза, то мы также продолжаем работать
     *                     с этой станции, просто ее не играем
     * @param bitmap радио иконка, бросаем без проверки null отвечает за это initNotificationBuild(...)
     */
    private void buildNotification(RadioStation radioStation, Bitmap bitmap) {

        // Records which station the notification shows; the notification handlers in
        // onStartCommand read it back as the station id.
        lastRadioID = radioStation.id;

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification);

//-----------  Устанавливаем лейаут нотификации -----------------//
        String firstLine = getString(R.string.app_name);
        // Only stations with a nonzero freq get a city suffix. It is the current city's name when
        // the station belongs to that city, otherwise the station's own city from the database,
        // and nothing when that lookup returns null. The lookup runs on the caller's thread, which
        // is the main thread for Picasso callbacks and an OkHttp thread for the poller.
        if(radioStation.freq != 0){
            if(RadioApp.getInstance().loadCurrentCity().getId() != radioStation.cityId){
                CityGenre city = RadioApp.getInstance().getDbHelperInstance().query().getCity(String.valueOf(radioStation.cityId));
                if(city != null){
                    firstLine +=" - "+city.getName();
                }
            }else {
                firstLine +=" - "+ RadioApp.getInstance().loadCurrentCity().getName();
            }
        }
        views.setTextViewText(R.id.notification_line_one, firstLine);
        views.setTextViewText(R.id.notification_line_two, radioStation.name);
        views.setTextViewText(R.id.notification_line_three, nowPlaying);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            views.setImageViewResource(R.id.notification_collapse, R.mipmap.ic_close_black);
            // PLAY and BUFF both show the pause icon, so a buffering stream can be paused; any
            // other state shows play.
            if (radioStation.state == RadioStation.State.PLAY || radioStation.state == RadioStation.State.BUFF) {
                views.setImageViewResource(R.id.notification_play, R.mipmap.ic_pause_black);
            }
            else {
                views.setImageViewResource(R.id.notification_play, R.mipmap.ic_play_arrow_black);
            }
        } else {

            views.setImageViewResource(R.id.notification_collapse, R.mipmap.ic_close);
            if (radioStation.state == RadioStation.State.PLAY || radioStation.state == RadioStation.State.BUFF) {
                views.setImageViewResource(R.id.notification_play, R.mipmap.ic_pause_white);
            }
            else {
                views.setImageViewResource(R.id.notification_play, R.mipmap.ic_play_arrow_white);
            }
        }

        // иконка масштабируется до 150x150
        views.setImageViewBitmap(R.id.notification_image, Bitmap.createScaledBitmap(bitmap, 150, 150, false));
//-----------  Устанавливаем лейаут нотификации  -----------------//


//-----------  нажатия, запускаем интенты, обрабатываем OnStartCommand  -----------------//
        views.setOnClickPendingIntent(R.id.notification_collapse, createIntent(NOTIFICATION_INTENT_CANCEL, 100));
        //кнопка play/pause
        views.setOnClickPendingIntent(R.id.notification_play, createIntent(NOTIFICATION_INTENT_PLAY_PAUSE, 102, radioStation.id, tableName));
        //кнопки prev/next
        views.setOnClickPendingIntent(R.id.notification_play_prev, createIntent(SERVICE_ACTION_PREV, 103));
        // Prev and next share request code 103; their different actions keep them separate
        // PendingIntents.
        views.setOnClickPendingIntent(R.id.notification_play_next, createIntent(SERVICE_ACTION_NEXT, 103));
        //название радио или города
        views.setOnClickPendingIntent(R.id.notification_line_one, createIntent(INTENT_OPEN_PLAYER_FROM_NOTIFICATION, 101, radioStation.id, tableName));
        // All open-player intents share one action and request code 101. With flags 0 the system
        // returns the PendingIntent first created for them, extras included, and the open-player
        // handler does not depend on those extras.
        views.setOnClickPendingIntent(R.id.notification_line_two, createIntent(INTENT_OPEN_PLAYER_FROM_NOTIFICATION, 101, radioStation.id, tableName));
        //image
        views.setOnClickPendingIntent(R.id.notification_image, createIntent(INTENT_OPEN_PLAYER_FROM_NOTIFICATION, 101, radioStation.id, tableName));
//-----------  нажатия, запускаем интенты, обрабатываем OnStartCommand  -----------------//

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_loudspeaker)
                .setTicker(radioStation.name)
                .setContentIntent(createIntent(INTENT_OPEN_PLAYER_FROM_NOTIFICATION, 101, radioStation.id))
                .setPriority(Notification.PRIORITY_HIGH)
                .setContent(views)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true);
        // The expanded layout repeats the three text lines and uses the unscaled icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            final RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.notification_expanded);

            expandedView.setTextViewText(R.id.notification_line_one, firstLine);
            expandedView.setTextViewText(R.id.notification_line_two, radioStation.name);
            expandedView.setTextViewText(R.id.notification_line_three, nowPlaying);
            expandedView.setImageViewBitmap(R.id.notification_image_expanded, bitmap);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //IMAGES LAYOUT
                expandedView.setImageViewResource(R.id.notification_collapse_expanded, R.mipmap.ic_close_black);
                expandedView.setImageViewResource(R.id.notification_expanded_prev, R.drawable.ic_skip_previous_black);
                expandedView.setImageViewResource(R.id.notification_expanded_next, R.drawable.ic_skip_next_black);
                if (radioStation.state == RadioStation.State.PLAY || radioStation.state == RadioStation.State.BUFF) {
                    expandedView.setImageViewResource(R.id.notification_expanded_play, R.mipmap.ic_pause_black);
                }
                else {
                    expandedView.setImageViewResource(R.id.notification_expanded_play, R.mipmap.ic_play_arrow_black);
                }
            } else {
                //IMAGES LAYOUT
                expandedView.setImageViewResource(R.id.notification_collapse_expanded, R.mipmap.ic_close);
                expandedView.setImageViewResource(R.id.notification_expanded_prev, R.drawable.ic_skip_previous_white);
                expandedView.setImageViewResource(R.id.notification_expanded_next, R.drawable.ic_skip_next_white);
                if (radioStation.state == RadioStation.State.PLAY || radioStation.state == RadioStation.State.BUFF) {
                    expandedView.setImageViewResource(R.id.notification_expanded_play, R.mipmap.ic_pause_white);
                }
                else {
                    expandedView.setImageViewResource(R.id.notification_expanded_play, R.mipmap.ic_play_arrow_white);
                }
            }

            //EXPANDED NOTIFICATION
            expandedView.setOnClickPendingIntent(R.id.notification_collapse_expanded, createIntent(NOTIFICATION_INTENT_CANCEL, 100));
            expandedView.setOnClickPendingIntent(R.id.notification_expanded_play, createIntent(NOTIFICATION_INTENT_PLAY_PAUSE, 102, radioStation.id, tableName));
            expandedView.setOnClickPendingIntent(R.id.notification_line_one, createIntent(INTENT_OPEN_PLAYER_FROM_NOTIFICATION, 101, radioStation.id, tableName));
            expandedView.setOnClickPendingIntent(R.id.notification_line_two, createIntent(INTENT_OPEN_PLAYER_FROM_NOTIFICATION, 101, radioStation.id, tableName));
            expandedView.setOnClickPendingIntent(R.id.notification_image_expanded, createIntent(INTENT_OPEN_PLAYER_FROM_NOTIFICATION, 101, radioStation.id, tableName));
            builder.setCustomBigContentView(expandedView);

            //кнопки prev/next
            expandedView.setOnClickPendingIntent(R.id.notification_expanded_prev, createIntent(SERVICE_ACTION_PREV, 103));
            expandedView.setOnClickPendingIntent(R.id.notification_expanded_next, createIntent(SERVICE_ACTION_NEXT, 103));
        }
        // The notification is ongoing, so it cannot be swiped away; the close button or the
        // service's own cancel calls remove it.
        Notification notification = builder.build();
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Генерируем индивидуальные интенты для нотификации
     * для кнопок и нажатий по нотификации
     *
     * @return PendingIntent к интенту
     */
    private PendingIntent createIntent(String actionName, int requestCode) {
        Intent intent = new Intent(this, RadioService.class);
        intent.setAction(actionName);
        // Flags 0: when an equal PendingIntent (same component, action and request code) already
        // exists, it is returned unchanged.
        return PendingIntent.getService(this, requestCode, intent, 0);
    }

    /**
     * Генерируем индивидуальный интент для нотификации,
     * только нажатие по ней (не кнопки)
     *
     * @return PendingIntent к интенту
     */
    private PendingIntent createIntent(String actionName, int requestCode, int radioID) {
        Intent intent = new Intent(this, RadioService.class);
        intent.setAction(actionName);
        intent.putExtra(SERVICE_EXTRA_STATION_ID, radioID);
        return PendingIntent.getService(this, requestCode, intent, 0);
    }

    /**
     * Генерируем индивидуальные интенты для нотификации
     * для кнопок и нажатий по нотификации (radioID)
     *
     * @return PendingIntent к интенту
     */
    private PendingIntent createIntent(String actionName, int requestCode, int radioID, String tableName) {
        Intent intent = new Intent(this, RadioService.class);
        intent.setAction(actionName);
        intent.putExtra(SERVICE_EXTRA_STATION_ID, radioID);
        intent.putExtra(TABLE_FOR_STATION_ACTIVITY, tableName);
        return PendingIntent.getService(this, requestCode, intent, 0);
    }

    /**
     *чтение станций для буфера*/
    private void readStationsBuffer() {

        // Runs the query on its own thread so that onCreate does not block. Only SQLiteException
        // is caught and logged; any other exception ends the thread.
        Thread runReadDbThread = new Thread() {
            public void run() {
                Log.d(LOG_TAG, "runReadDBThread run()");
                try {
                    ArrayList<RadioStation> readStations = RadioApp.getInstance().getDbHelperInstance().query().readStationsFromTable(DBHelper.TABLE_NAME_LAST_STATIONS, -1, DBHelper.ID, false, false, RadioApp.getInstance().getCurrentStation());
                    // A null result is treated like an empty table.
                    if (readStations != null) {
                        for (RadioStation station : readStations) {
                            stationsBuffer.pushBack(station);
                        }
                    }
                    Log.d(LOG_TAG, Constants.SUCCESS_READ_DB);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                    Log.d(LOG_TAG, "SQLiteException  last_station ");
                    Log.d(LOG_TAG, e.getMessage());
                }
            }
        };
        runReadDbThread.setPriority(Thread.NORM_PRIORITY);
        runReadDbThread.start();

    }

    /**
     * On a background thread, finds radioStation's position in radiosIDList and logs success, or
     * logs the error status when the list is null. It returns at once, before the search is done.
     */
    private void runReadDbTask(String tableName, int genreId) {

        Thread runReadDbThread = new Thread() {
            public void run() {
                String readStatus;
                try {
                    Log.d("RADIOLIST_LOG", "radiosIDList =" + radiosIDList);
                    if (radiosIDList != null) {
                        //select radiostation from radiosIDList
                        if (!radiosIDList.isEmpty()) {
                            for(int i = 0; i < radiosIDList.size(); i++){
                                // If the station is absent, currentInd keeps its previous value.
                                if(radiosIDList.get(i) == radioStation.id){
                                    currentInd = i;
                                    break;
                                }
                            }
                        }
                        readStatus = Constants.SUCCESS_READ_DB;
                    } else {
                        readStatus = Constants.ERROR_READ_DB;
                    }
                } catch (SQLiteException e) {
                    readStatus = Constants.ERROR_READ_DB;
                    e.printStackTrace();
                }
                Log.d(LOG_TAG, readStatus);
            }
        };
        runReadDbThread.setPriority(Thread.NORM_PRIORITY);
        runReadDbThread.start();
    }

    public void cancelNotification() {
        // Fetches the manager again before cancelling, so this does not depend on onCreate having
        // set the field.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    //BigImage Picasso Target
    private class BitmapTarget implements Target {

        /**
         * The station this load was started for; the callbacks draw this station even if the
         * service has moved on since.
         */
        private RadioStation radioStation;

        BitmapTarget(RadioStation radioStation) {
            this.radioStation = radioStation;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Kept for later metadata updates and for the poller's redraw check.
            radioBitmap = bitmap;

            buildNotification(radioStation, bitmap);
            initMediaSessionMetadata(radioStation, bitmap);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // radioBitmap and the session metadata stay as they were, so until some icon has
            // loaded the poller does not redraw the notification.
            buildNotification(radioStation, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_logo_circle_drawer));
        }
    }
}
