/*
 * Shows the station chosen in RadioService on a detail screen with play/pause, next/previous, a
 * favourite star, the station artwork, a looping animation, and Google Play and YouTube search
 * links for the track now playing. onResume takes the station from RadioService.selectedList at
 * the index of RadioService.theStation, wires the buttons, and calls setupUI and then updateUI.
 * Later EventBus events from the player and from other screens replace radioStation or its state
 * and repeat that pair. setupUI branches on the station state to onBuffEvent, onPlayEvent or
 * onStopEvent, which set the button, progress bar and animation. A Handler loop started in
 * onCreate refreshes the now-playing text every second until onDestroy removes it.
 */
package ru.evlarix.evlarix;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.evlarix.evlarix.data.Config;
import ru.evlarix.evlarix.data.RadioStation;
import ru.evlarix.evlarix.events.EventLike;
import ru.evlarix.evlarix.events.EventRadioControl;
import ru.evlarix.evlarix.events.EventRadioOtherControl;
import ru.evlarix.evlarix.events.EventStationChanged;
import ru.evlarix.evlarix.view.StyledTextView;

/**
 * Station Activity.
 */

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class StationActivity extends AppCompatActivity {

    public static final String STATION_ID = "ru.evlarix.evlarix.STATION_ID";
    public static final String TABLE_KEY = "ru.evlarix.evlarix.TABLE_KEY";
    public static final String STATIONS_LIST = "ru.evlarix.evlarix.STATIONS_LIST";
    public static final String STATE_KEY = "state";

    StyledTextView youreListeningView;
    ImageView iconGoogle;
    ImageView iconYoutube;

    private RadioApp app;
    private RadioStation radioStation;
    private StyledTextView stationNameSmall;
    private ImageView stationLogoLarge;
    private Button stationPlayPause;
    private MaterialProgressBar horizontalProgress;
    private Button likeStarButton;
    private ImageView animView1;
    private ImageView animView2;
    private Animation anim1;
    private Animation anim2;
    /**
     * Position of radioStation within RadioService.selectedList. Next and previous move from it
     * and never step past either end of the list.
     */
    private int currentIndex = 0;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_station);

        youreListeningView = (StyledTextView) findViewById(R.id.youreListening);
        iconGoogle = (ImageView) findViewById(R.id.iconGoogle);
        iconYoutube = (ImageView) findViewById(R.id.iconYoutube);

        iconYoutube.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The track title is percent-encoded into the search query, so characters
                        // such as '&' and '#' stay part of it.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/results?search_query=" + Uri.encode(RadioService.nowPlaying)));
                        startActivity(i);
                    }
                }
        );

        iconGoogle.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Google Play music search for the current title, percent-encoded the same
                        // way as the YouTube query.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?c=music&q=" + Uri.encode(RadioService.nowPlaying)));
                        startActivity(i);
                    }
                }
        );

        // The cast succeeds only when the application object is a RadioApp; otherwise it throws
        // ClassCastException.
        app = (RadioApp) getApplicationContext();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_station);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // getSupportActionBar is non-null here because setSupportActionBar was just called with a
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // EventBus
        EventBus.getDefault().register(this);

        // The Handler is created on the main thread, so the polling runnable runs there and may
        // touch views directly.
        handler = new Handler();

        // Polls RadioService.nowPlaying once a second instead of waiting for an event. The
        // runnable reposts itself until onDestroy removes it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // RadioService.nowPlaying must not be null, since equals is called on it. An empty
                // title clears the text and hides both search icons.
                if (RadioService.nowPlaying.equals("")) {
                    // hide the text
                    youreListeningView.setText("");
                    iconGoogle.setVisibility(View.GONE);
                    iconYoutube.setVisibility(View.GONE);
                } else {
                    youreListeningView.setText(RadioService.nowPlaying);
                    iconGoogle.setVisibility(View.VISIBLE);
                    iconYoutube.setVisibility(View.VISIBLE);
                }
                // repeat the handler call after 1 second.
                handler.postDelayed(this, 1000);
            }
        }, 1000);

    }

    @Override
    public void onResume() {
        super.onResume();

        // The new Config instance is not kept; the lines below read only Config's static fields.
        new Config(StationActivity.this);

        View container = findViewById(R.id.container_station);
        Drawable resBackground = ContextCompat.getDrawable(StationActivity.this, Config.resBackground);
        container.setBackground(resBackground);

        View top_divider = findViewById(R.id.fm_grid_top_divider);
        top_divider.setBackgroundColor(ContextCompat.getColor(StationActivity.this, Config.resColor));

        // The icon arrays are indexed by the active theme, so each theme supplies its own Google
        // and YouTube icons.
        Drawable iconDrawable = ContextCompat.getDrawable(StationActivity.this, Config.iconGoogle[Config.activeIndex]);
        iconGoogle.setImageDrawable(iconDrawable);
        iconDrawable = ContextCompat.getDrawable(StationActivity.this, Config.iconYoutube[Config.activeIndex]);
        iconYoutube.setImageDrawable(iconDrawable);

        // onPause sets this back to false, so it is true only while this screen is in the
        // foreground.
        app.stationActivityOpened = true;

        // A result of -1 means the current station is not in the list, so the screen falls back to
        // the first entry. For example, a station missing from a list of 5 shows entry 0.
        int i = RadioApp.isListed(RadioService.theStation, RadioService.selectedList);
        currentIndex = i == -1 ? 0 : i;

        // A missing or empty list closes the screen before any view or station is touched.
        if (RadioService.selectedList == null || RadioService.selectedList.size() == 0) {
            finish();
            return;
        }

        radioStation = RadioService.selectedList.get(currentIndex);

        // Copies the service's play state onto the list entry, so the state switch in setupUI
        // shows the player's real state.
        radioStation.state = RadioService.theStation.state;

        stationNameSmall = (StyledTextView) findViewById(R.id.station_name);
        stationPlayPause = (Button) findViewById(R.id.station_play_pause);
        likeStarButton = (Button) findViewById(R.id.stationLikeButton);
        Button forward = (Button) findViewById(R.id.station_btn_next);
        Button backward = (Button) findViewById(R.id.station_btn_prev);
        horizontalProgress = (MaterialProgressBar) findViewById(R.id.horizontal_progress);

        // 0x77 is the alpha byte, giving a semi-transparent white tint. SRC_IN keeps the
        // drawable's shape and replaces only its colour.
        horizontalProgress.getIndeterminateDrawable().setColorFilter(0x77ffffff, PorterDuff.Mode.SRC_IN);
        horizontalProgress.getProgressDrawable().setColorFilter(0x77ffffff, PorterDuff.Mode.SRC_IN);

        stationLogoLarge = (ImageView) findViewById(R.id.station_icon_large);

        // setOnClickListener replaces any earlier listener, so running this on every resume does
        // not stack handlers.
        stationPlayPause.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changePlayState();
                    }
                }
        );

        likeStarButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeLikeState();
                    }
                }
        );

        forward.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playNextStation();
                    }
                }
        );

        backward.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playPreviousStation();
                    }
                }
        );

        animView1 = (ImageView) findViewById(R.id.station_icon_large_anim1);
        animView2 = (ImageView) findViewById(R.id.station_icon_large_anim2);

        // Must run before setupUI, because setupUI calls animationStart, which uses anim1 and
        // anim2.
        animationSetUp();

        // setupUI applies the state and the small icon. updateUI then rewrites the name with the
        // frequency prefix and loads the larger icon.
        setupUI();
        updateUI();
    }

    @Override
    public void onPause() {

        RadioApp.getInstance().stationActivityOpened = false;

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // A null token removes every pending callback, which ends the once-a-second poll before
        // the views go away.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void animationSetUp() {
        anim1 = AnimationUtils.loadAnimation(StationActivity.this, R.anim.grid_radio_play_1);
        anim2 = AnimationUtils.loadAnimation(StationActivity.this, R.anim.grid_radio_play_2);
        // The two animations run with different periods of 3 s and 5 s, so they do not stay in
        // step.
        anim1.setDuration(3000);
        anim2.setDuration(5000);
        // Acts as an endless loop: 100000000 repeats of 3000 ms is about 9.5 years.
        anim1.setRepeatCount(100000000);
        anim2.setRepeatCount(100000000);
        // The identity interpolator makes each cycle progress at a constant rate.
        anim1.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                return input;
            }
        });
        anim2.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                return input;
            }
        });
    }

    public void animationStart() {
        animView1.setVisibility(View.VISIBLE);
        animView2.setVisibility(View.VISIBLE);
        animView1.startAnimation(anim1);
        animView2.startAnimation(anim2);
    }

    public void animationStop() {
        // Hiding the views and clearing their animations stops both loops. animationStart restarts
        // them from the beginning.
        animView1.setVisibility(View.GONE);
        animView2.setVisibility(View.GONE);
        animView1.clearAnimation();
        animView2.clearAnimation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void changeLikeState() {

        // Does nothing while no station has been assigned.
        if (radioStation != null) {

            if (RadioApp.isStationFav(radioStation)) {
                RadioApp.setStationFav(StationActivity.this, radioStation, false);
                // This event also reaches this activity's own onEvent(EventLike), which stores the
                // favourite again and repaints the screen.
                EventBus.getDefault().post(new EventLike(EventLike.Action.DISLIKE, radioStation));
                makeBtnLikeNormal();
                Toast.makeText(StationActivity.this, "Вы удалили из избранного " + radioStation.name, Toast.LENGTH_SHORT).show();
            } else {
                RadioApp.setStationFav(StationActivity.this, radioStation, true);
                EventBus.getDefault().post(new EventLike(EventLike.Action.LIKE, radioStation));
                makeBtnLiked();
                Toast.makeText(StationActivity.this, "Вы добавили в избранное " + radioStation.name, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void playNextStation() {

        // With 5 stations and currentIndex 4, the check is 5 <= 4, so nothing happens. There is no
        // wrap-around to the first station.
        if (currentIndex + 1 <= RadioService.selectedList.size() - 1) {
            ++currentIndex;
            radioStation = RadioService.selectedList.get(currentIndex);
            // setupUI shows whatever state this list entry already holds; the player's later
            // events repaint the screen.
            app.playRadio(radioStation);
            setupUI();
            updateUI();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void playPreviousStation() {

        // At index 0 nothing happens, mirroring the upper bound in playNextStation.
        if (currentIndex - 1 >= 0) {
            --currentIndex;
            radioStation = RadioService.selectedList.get(currentIndex);
            app.playRadio(radioStation);
            setupUI();
            updateUI();
        }
    }

    /**
     * Runs for likes posted by this activity and by other screens. It marks like.station; the
     * refresh below sets the star from the displayed radioStation.
     */
    @Subscribe
    public void onEvent(EventLike like) {

        if (like.station != null) {
            if (like.action == EventLike.Action.LIKE) {
                RadioApp.setStationFav(RadioApp.getContext(), like.station, true);
                makeBtnLiked();
            } else if (like.action == EventLike.Action.DISLIKE) {
                RadioApp.setStationFav(RadioApp.getContext(), like.station, false);
                makeBtnLikeNormal();
            }
        }
        // The repaint runs even when like.station is null.
        setupUI();
        updateUI();
    }

    @Subscribe
    public void onEvent(EventRadioOtherControl other) {

        // Events without a station are ignored completely, including the UI refresh. A listed
        // station also becomes the index that next and previous move from.
        if (other.station != null) {
            radioStation = other.station;
            int i = RadioApp.isListed(radioStation, RadioService.selectedList);
            // If the station is not in the list, currentIndex keeps its previous value.
            if (i != -1) currentIndex = i;

            switch (other.action) {
                case BUFF:
                    onBuffEvent();
                    break;

                case PLAY:
                    onPlayEvent();
                    break;

                case STOP:
                // ENABLED is shown the same way as a stopped station.
                case ENABLED:
                    onStopEvent();
                    break;
            }
            // setupUI branches on the state just set, so the matching on*Event handler runs a
            // second time.
            setupUI();
            updateUI();
        }
    }

    /**
     * Writes the state onto the radioStation object itself, so every holder of that instance sees
     * it. While playing, the button shows pause, the progress bar is determinate and the animation
     * runs.
     */
    public void onPlayEvent() {
        radioStation.state = RadioStation.State.PLAY;
        stationPlayPause.setBackgroundResource(R.drawable.white_pause_btn_bg);
        horizontalProgress.setIndeterminate(false);
        animationStart();
        updateUI();
    }


    /**
     * Buffering also shows the pause button, so a tap stops loading. The progress bar turns
     * indeterminate and the animation is hidden.
     */
    public void onBuffEvent() {
        radioStation.state = RadioStation.State.BUFF;
        stationPlayPause.setBackgroundResource(R.drawable.white_pause_btn_bg);
        horizontalProgress.setIndeterminate(true);
        animationStop();
        updateUI();
    }

    /**
     * The stopped state shows the play button, and the animation is hidden.
     */
    public void onStopEvent() {
        radioStation.state = RadioStation.State.STOP;
        stationPlayPause.setBackgroundResource(R.drawable.white_play_btn_bg);
        horizontalProgress.setIndeterminate(false);
        animationStop();
        updateUI();
    }

    @Subscribe
    public void onEvent(EventRadioControl event) {

        // The event's contents are not read; the screen is just repainted from radioStation.
        setupUI();
        updateUI();
    }

    @Subscribe
    public void onEvent(EventStationChanged stationChanged) {

        // With a station, the screen is repainted twice; without one, it is repainted once from
        // the current radioStation.
        if (stationChanged.station != null) {

            radioStation = stationChanged.station;

            setupUI();
            updateUI();
        }
        setupUI();
        updateUI();
    }

    public void makeBtnLiked() {
        likeStarButton.setBackgroundResource(R.drawable.like_star_red);
    }

    public void makeBtnLikeNormal() {
        likeStarButton.setBackgroundResource(R.drawable.like_star_white);
    }

    private void setupUI() {

        // Temporary text; updateUI replaces it with the frequency-prefixed name.
        stationNameSmall.setText(radioStation.name);
        // Loads the list icon with centerCrop. updateUI then loads the larger icon into the same
        // view. On failure, ic_logo_circle is shown.
        app.getPicassoInstance()
                .load(radioStation.icon)
                .error(R.mipmap.ic_logo_circle)
                .fit()
                .centerCrop()
                .into(stationLogoLarge, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                    }
                });

        // The animation always starts here. The BUFF and STOP branches below call animationStop,
        // so it stays running only in PLAY.
        animationStart();

        // radioStation.state must be non-null, because a switch on a null enum throws
        // NullPointerException.
        switch (radioStation.state) {
            case BUFF:
                onBuffEvent();
                break;
            case PLAY:
                onPlayEvent();
                break;
            case ENABLED:
            case STOP:
                onStopEvent();
                break;
        }

        if (RadioApp.isStationFav(radioStation)) {
            makeBtnLiked();
        } else {
            makeBtnLikeNormal();
        }
    }

    private void updateUI() {

        // A frequency of 0 means there is no prefix; otherwise 101.7 gives "101.7 - Name". "%.1f"
        // follows the device locale, so the separator may be a comma.
        stationNameSmall.setText((radioStation.freq != 0 ? String.format("%.1f", radioStation.freq) + " - " : "") + radioStation.name);

        // Removes every "cache/" and "_70x70" from the icon URL. For example,
        // ".../cache/logo_70x70.png" becomes ".../logo.png", which is then drawn with
        // centerInside.
        String largeIcon = radioStation.icon.replace("cache/", "").replace("_70x70", "");

        app.getPicassoInstance()
                .load(largeIcon)
                .error(R.mipmap.ic_logo_circle)
                .fit()
                .centerInside()
                .into(stationLogoLarge, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                    }
                });

        if (RadioApp.isStationFav(radioStation)) {
            makeBtnLiked();
        } else {
            makeBtnLikeNormal();
        }
    }

    private void changePlayState() {
        // Buffering counts as playing, so a tap while loading stops the radio instead of
        // restarting it.
        if (radioStation.state == RadioStation.State.PLAY || radioStation.state == RadioStation.State.BUFF) {
            // Both branches repaint immediately from the entry's current state; state changes from
            // the player arrive later through onEvent(EventRadioOtherControl).
            app.stopRadio();
            setupUI();
        } else {
            app.playRadio(radioStation);
            setupUI();
        }
    }
}
