/*
 * Shows the FM stations of the current city as a horizontal frequency grid, with a draggable
 * slider that plays a station when its centre passes over that station's icon. The grid has one
 * column per whole-megahertz value, and each icon is placed inside its column by the fractional
 * part of its frequency. onCreateView wires the views and starts runWebTask, whose OkHttp callback
 * sorts the parsed stations by frequency into the shared RadioService.fmGridStations and
 * selectedList. redrawGrid then rebuilds the columns, icons and slider on the UI thread. Playback
 * changes arrive through EventBus as EventRadioOtherControl and are shown by swapping mask images
 * and animations on the matching icon.
 */
package ru.evlarix.evlarix.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.evlarix.evlarix.MainActivity;
import ru.evlarix.evlarix.R;
import ru.evlarix.evlarix.RadioApp;
import ru.evlarix.evlarix.RadioService;
import ru.evlarix.evlarix.StationActivity;
import ru.evlarix.evlarix.data.Config;
import ru.evlarix.evlarix.data.Constants;
import ru.evlarix.evlarix.data.RadioStation;
import ru.evlarix.evlarix.events.EventLike;
import ru.evlarix.evlarix.events.EventRadioOtherControl;
import ru.evlarix.evlarix.io.HttpHelper;
import ru.evlarix.evlarix.io.JSONHelper;
import ru.evlarix.evlarix.tools.Tools;
import ru.evlarix.evlarix.view.RadioView;
import ru.evlarix.evlarix.view.StyledTextView;

/**
 * Implements OnTouchListener only for the slider view, which gets it in onCreateView. Touches on
 * station icons go to click listeners that redrawGrid attaches.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class FMGridFragment extends Fragment implements View.OnTouchListener {

    /**
     * Used only as a progress indicator: the pull gesture is disabled and onRefresh just hides the
     * spinner, so refreshing happens only through runWebTask.
     */
    private SwipeRefreshLayout swipeContainer;

    /**
     * Ascending whole-MHz values, one per grid column, from getSortedBaseFreqs. A value's list
     * index is its column index, and the list always holds at least FREQS_ON_SCREEN entries.
     */
    private List<Integer> baseFreqs;

    private RadioApp app;
    private ViewGroup viewFreqBand;
    private ViewGroup viewFreqBandScroll;

    /**
     * Both the number of columns that fit across the display and the minimum column count. A 1080
     * px wide display gives 1080 / 5 = 216 px per column.
     */
    private final int FREQS_ON_SCREEN = 5;

    /**
     * One RadioView per station in fmGridStations order. It is replaced with a fresh list on every
     * redrawGrid, so views from older redraws are no longer reachable through it.
     */
    private ArrayList<RadioView> stationIconsList;
    private ArrayList<TextView> freqLabels;
    /**
     * Width of one column in pixels. widthSlider is set equal to it, so the slider always covers
     * exactly one column.
     */
    private float widthBaseFreq;
    private float widthSlider;
    private float widthIcon;
    /**
     * Read from resources when the field is initialised. getRadioViewX and moveLineToView offset
     * positions by it, while getViewCenterX uses widthIcon instead.
     */
    private int widthIconView = RadioApp.getInstance().getResources().getDimensionPixelSize(R.dimen.grid_icon_view_bg);
    /**
     * Tolerance in pixels on each side of an icon's centre: a slider centre within ±3 px, a 7 px
     * window, counts as being over the icon in onMoveLine.
     */
    final int VIEW_ACTIVE_PAD = 3;
    /**
     * One instance of each ring animation is shared by every icon that setPlayMask starts.
     * animSetup sets their duration, repeat count and interpolator once.
     */
    Animation anim1 = AnimationUtils.loadAnimation(RadioApp.getInstance(), R.anim.grid_radio_play_1);
    Animation anim2 = AnimationUtils.loadAnimation(RadioApp.getInstance(), R.anim.grid_radio_play_2);
    private boolean animSetup = false;
    /**
     * Stays -1 until redrawGrid reads the band's measured height. A height of 0 before layout
     * places every icon at the top.
     */
    private float heightFreqBand = -1;
    /**
     * Measured in a runnable posted from redrawGrid. The slider is drawn only after this becomes
     * positive.
     */
    private int heightFreqLabelsBar;

    public View listView;

    /**
     * Offset between the slider's X and the finger's raw X at touch-down. Adding it on each move
     * keeps the slider from jumping so its left edge meets the finger.
     */
    private float dX;

    private View Slider;
    /**
     * Last X given to the slider by a drag, an animation or moveLineToStation. moveLineToView
     * animates from this value.
     */
    private float curLeftLine = 0;
    int BOTTOM_BAR_HEIGHT;
    StyledTextView currentGenreLabel;
    StyledTextView currentCityLabel;
    StyledTextView currentStationLabel;
    ImageButton likeStarButton;

    //inflate views from xml
    LayoutInflater inflater;
    private View fragmentView;

    ViewGroup container;
    /**
     * Loaded once here and restarted on whichever icon enters the buffering state in setBuffMask.
     */
    private final Animation animBuff;
    /**
     * True between onResume and onPause. It decides whether moveLineToView animates and whether
     * the play, stop and buffer handlers touch the icons at all.
     */
    boolean visible;

    /**
     * visible starts false, so slider moves made before the first onResume jump straight to their
     * target instead of animating.
     */
    public FMGridFragment() {
        animBuff = AnimationUtils.loadAnimation(RadioApp.getContext(), R.anim.anim_buff);
        visible = false;
    }

    /**
     * Only a result for RC_SELECT_FM_VIEW that carries data is handled. A missing "SelectedFMView"
     * extra falls back to 0 before it reaches selectFMView.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.RC_SELECT_FM_VIEW && data != null) {
            selectFMView(data.getIntExtra("SelectedFMView", 0));
        }
    }

    /**
     * Balances the registration in onCreateView. That registration is guarded by isRegistered, so
     * recreating the view never registers the fragment twice.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The order matters here. Labels, the star button and app are all assigned before the direct
     * onResume call and startUpdate, because both use them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;
        fragmentView = inflater.inflate(R.layout.frg_fm_grid, container, false);

        BOTTOM_BAR_HEIGHT = (int) Tools.dp2px(getActivity(), 58);

        // Inflated without a parent. drawSlider adds it to the band on each redraw, and the touch
        // listener is set only once here.
        Slider = inflater.inflate(R.layout.fragment_grid_slider, null, false);
        Slider.setOnTouchListener(this);

        currentGenreLabel = fragmentView.findViewById(R.id.currentGenre);
        currentCityLabel = fragmentView.findViewById(R.id.currentCity);
        currentStationLabel = fragmentView.findViewById(R.id.currentStation);
        likeStarButton = fragmentView.findViewById(R.id.likeStarButton);
        // Toggles the current station's favourite flag, stores it and posts EventLike. The star is
        // first reset to white, so it stays white when no station is current and turns red only on
        // adding.
        likeStarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final RadioStation theStation = app.getCurrentStation();
                likeStarButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.like_star_white));
                if (theStation != null) {
                    if (RadioApp.isStationFav(theStation)) {
                        RadioApp.setStationFav(getActivity(), theStation, false);
                        EventBus.getDefault().post(new EventLike(EventLike.Action.DISLIKE, theStation));
                        likeStarButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.like_star_white));
                        Toast.makeText(getActivity(), "Вы удалили из избранного " + theStation.name, Toast.LENGTH_SHORT).show();
                    } else {
                        RadioApp.setStationFav(getActivity(), theStation, true);
                        EventBus.getDefault().post(new EventLike(EventLike.Action.LIKE, theStation));
                        likeStarButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.like_star_red));
                        Toast.makeText(getActivity(), "Вы добавили в избранное " + theStation.name, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        viewFreqBand = fragmentView.findViewById(R.id.freq_band);
        viewFreqBandScroll = fragmentView.findViewById(R.id.freq_band_scroll);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        swipeContainer = fragmentView.findViewById(R.id.swipeFMGrid);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeContainer.setRefreshing(false);
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.colorAccent);
        swipeContainer.setEnabled(false);

        // Both buttons pass their layout tag to runRandomStation, which picks the action from that
        // string.
        fragmentView.findViewById(R.id.firstButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runRandomStation((String) view.getTag());
            }
        });
        fragmentView.findViewById(R.id.secondButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runRandomStation((String) view.getTag());
            }
        });
        setHasOptionsMenu(true);
        app = (RadioApp) getActivity().getApplicationContext();

        listView = inflater.inflate(R.layout.fragment_radio_list_parent, null, false);

        // Leaves the FM grid by switching the global media type to the main selector and asking
        // MainActivity to rebuild its view.
        fragmentView.findViewById(R.id.viewTypeSelector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioApp.currentMediaType = Constants.MEDIA_MAIN_SELECTOR;
                RadioApp.mainActivity.refreshMainView();
            }
        });
        // Each column is a fifth of the display width, for example 1080 / 5 = 216 px. The slider
        // is given the same width.
        widthBaseFreq = Tools.getDisplayWidth(getActivity()) / (float) FREQS_ON_SCREEN;
        widthSlider = widthBaseFreq;
        widthIcon = app.getResources().getDimensionPixelSize(R.dimen.grid_icon_view);

        TextView city = (TextView) fragmentView.findViewById(R.id.currentCity);
        city.setText(app.loadCurrentCity().getName());
        TextClock textClock = (TextClock) fragmentView.findViewById(R.id.textClock);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/crystal.ttf");
        textClock.setTypeface(font);

        // Calling onResume here applies the theme, requests the time zone and draws the grid from
        // whatever fmGridStations already holds, before the network fetch returns.
        onResume();

        // Starts the station fetch. Its callback redraws the grid again once data arrives.
        startUpdate();

        return fragmentView;
    }

    /**
     * With tag "0" and a current station, this toggles play and stop. Otherwise it picks a random
     * icon, animates the slider to it with flag 2, sets the label and scrolls the band so the icon
     * sits 100 px from the left edge. Playback changes there only through onMoveLine, which acts
     * only when a station is already set and not ENABLED.
     */
    void runRandomStation(String tag) {

        if (tag.equals("0") && RadioService.theStation != null) {
            if (RadioService.theStation.state == RadioStation.State.PLAY ||
                    RadioService.theStation.state == RadioStation.State.BUFF) {
                app.stopRadio();
            } else {
                app.playRadio(RadioService.theStation);
            }
        } else if (!stationIconsList.isEmpty()) {
            Random rnd = new Random();
            int i = rnd.nextInt(stationIconsList.size());
            RadioView rv = stationIconsList.get(i);
            moveLineToView(rv, 2);
            currentStationLabel.setText(rv.getStation().name);
            viewFreqBandScroll.scrollTo((int) rv.getLeft() - 100, 0);
        }
    }

    /**
     * Puts the app's global state back to FM grid mode, re-themes the view and hides the genre
     * label. If a station is playing or buffering, its name and like state are restored before the
     * grid is redrawn.
     */
    @Override
    public void onResume() {
        super.onResume();
        RadioApp.mainActivity.mainSelectorPresented = false;
        RadioApp.currentMediaType = Constants.MEDIA_FM;
        RadioApp.currentFMType = Constants.FM_TYPE_GRID;
        RadioApp.mainActivity.setToolbarTitle(R.string.title_listen_radios, true);
        RadioApp.mainActivity.settingsButton.setVisibility(View.VISIBLE);
        applyTheme();
        getTZ();
        currentGenreLabel.setVisibility(View.GONE);
        // Configures the ring animations once per fragment instance before any icon can start
        // them.
        animSetup();
        // Set before redrawGrid so slider moves made during the redraw animate.
        visible = true;

        // update info of current station
        // set current station label
        if (RadioService.theStation != null) {
            if (RadioService.theStation.state == RadioStation.State.PLAY
                    || RadioService.theStation.state == RadioStation.State.BUFF) {
                currentStationLabel.setText(RadioService.theStation.name);
                Tools.showLikeState(app, likeStarButton);
            }
        }
        redrawGrid();
    }

    /**
     * All text, the divider and the clock take Config.resColor. The view-type icon is picked from
     * Config.iconGrid by Config.activeIndex.
     */
    void applyTheme() {
        fragmentView.findViewById(R.id.containerFMGgrid).setBackground(ContextCompat.getDrawable(getActivity(), Config.resBackground));
        fragmentView.findViewById(R.id.divider_1).setBackgroundColor(ContextCompat.getColor(getActivity(), Config.resColor));
        ((ImageView) fragmentView.findViewById(R.id.viewTypeSelector)).setImageDrawable(ContextCompat.getDrawable(getActivity(),
                Config.iconGrid[Config.activeIndex]));
        currentCityLabel.setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));
        currentStationLabel.setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));
        currentGenreLabel.setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));
        ((TextClock)fragmentView.findViewById(R.id.textClock)).setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));
    }

    /**
     * The clock is hidden here and becomes visible again only when getTZ receives a time zone on a
     * later resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        visible = false;
        fragmentView.findViewById(R.id.textClock).setVisibility(View.INVISIBLE);
    }

    /*
     * Set listener on 'Station Activity' to title Label
     */
    void setStationActivityListener() {
        currentStationLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public void onClick(View v) {
                if (app == null) return;
                // found active station
                for (RadioView rv : stationIconsList) {
                    if (rv.isActive()) {
                        Intent intent = new Intent(v.getContext(), StationActivity.class);
                        intent.putExtra("ru.evlarix.evlarix.STATION_ID", rv.getStation().id);
                        // Sorts the shared selectedList in place by ascending frequency. That list
                        // is a separate copy from fmGridStations, so the grid order is unaffected.
                        Collections.sort(RadioService.selectedList, new Comparator<RadioStation>() {
                            @Override
                            public int compare(RadioStation lhs, RadioStation rhs) {
                                return Float.valueOf(lhs.freq).compareTo(Float.valueOf(rhs.freq));
                            }
                        });
                        intent.putExtra("state", rv.getStation().getStringState());
                        v.getContext().startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Stores the chosen FM view type globally before MainActivity switches to it, so MainActivity
     * reads the new value.
     */
    public void selectFMView(int v) {
        RadioApp.currentFMType = v;
        ((MainActivity) getActivity()).selectFMView();
    }

    /**
     * Without a connection only a toast is shown and the grid keeps its current stations.
     * Exceptions that runWebTask throws synchronously are only logged.
     */
    private void startUpdate() {
        if (Tools.hasConnection(getActivity())) {
            try {
                runWebTask();
            } catch (Exception e) {
                Log.d("---", e.getLocalizedMessage());
            }
        } else {
            Toast.makeText(getActivity(), R.string.error_nointernet, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The back button is disabled and the spinner shown before the request is sent. Each callback
     * branch re-enables back, so the user cannot leave while the list is being replaced. Stations
     * are requested by the current city's id.
     */
    public void runWebTask() {
        Callback callback = new Callback() {
            @Override
            public void onFailure(@NonNull Call call, IOException e) {
                Log.d("---", e.getLocalizedMessage());
                Tools.backgroundThreadLongToast(getActivity(), getString(R.string.error_network));
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeContainer.setRefreshing(false);
                        redrawGrid();
                    }
                });
                RadioApp.mainActivity.backButtonEnabled = true;
            }

            @Override
            public void onResponse(@NonNull okhttp3.Call call, okhttp3.Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // An error status takes the failure path: toast, spinner off, back enabled.
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                } else {
                    // The body can be read only once, so the whole response is kept as a string.
                    String responseData = response.body().string();
                    if (responseData == null) {
                        Tools.backgroundThreadLongToast(getActivity(), getString(R.string.error_network));
                    } else {
                        final ArrayList<RadioStation> stations = JSONHelper.parseJsonRadios(responseData);
                        // A null parse result becomes an empty list, so the shared lists are never
                        // null. The original stations value still tells the UI branch whether
                        // parsing failed.
                        final ArrayList<RadioStation> sorted = stations == null ? new ArrayList<RadioStation>() : stations;
                        // Sort stations by freq ascending before the UI thread can see them
                        Collections.sort(sorted, new Comparator<RadioStation>() {
                            @Override
                            public int compare(RadioStation lhs, RadioStation rhs) {
                                return Float.valueOf(lhs.freq).compareTo(Float.valueOf(rhs.freq));
                            }
                        });
                        // Both shared lists are assigned on the network thread, before the UI
                        // runnable is posted.
                        RadioService.fmGridStations = sorted;

                        // A copy, so sorting or changing selectedList elsewhere does not reorder
                        // the grid's list.
                        RadioService.selectedList = new ArrayList<>(RadioService.fmGridStations);

                        // prepare UI, unless the fragment has left its activity meanwhile
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setStationActivityListener();
                                if (stations != null) {
                                    // isListed returns -1 when the current station is not in the
                                    // new list. Playback and the notification are then stopped and
                                    // theStation cleared, so the redraw marks no icon active.
                                    if (RadioApp.isListed(RadioService.theStation,
                                            RadioService.fmGridStations) == -1) {
                                        // then station is not in the current list
                                        RadioApp.getInstance().cancelNotification();
                                        app.stopRadio();
                                        RadioService.theStation = null;
                                    }
                                    redrawGrid();
                                    swipeContainer.setRefreshing(false);
                                    RadioApp.mainActivity.backButtonEnabled = true;
                                } else {
                                    Toast.makeText(getActivity(),
                                            R.string.error_nodata, Toast.LENGTH_LONG).show();
                                    RadioApp.mainActivity.backButtonEnabled = true;
                                }
                            }
                        });
                    }
                }
            }
        };
        RadioApp.mainActivity.backButtonEnabled = false;
        swipeContainer.setRefreshing(true); // show to user that sync is started
        HttpHelper.getRadioStations(String.valueOf(app.loadCurrentCity().getId()), callback);
    }

    /**
     * Rebuilds the whole band on the UI thread. Columns are added first, then one icon per
     * station, and the slider is inserted later from a posted runnable once the label bar has been
     * measured.
     */
    public void redrawGrid() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewFreqBand.removeAllViews();
                // The columns come from fmGridStations, so they always match the icons drawn
                // below.
                baseFreqs = getSortedBaseFreqs();
                stationIconsList = new ArrayList<>();
                freqLabels = new ArrayList<>();
                // Read on every redraw. Before the first layout it is 0, which puts every icon at
                // the top.
                heightFreqBand = viewFreqBand.getHeight();
                for (int baseFreqIndex = 0; baseFreqIndex < baseFreqs.size(); baseFreqIndex++) {
                    // code to create new column inside frequency grid
                    final View child = inflater.inflate(R.layout.freq_band_column, null);
                    TextView freqLabel = (TextView) child.findViewById(R.id.freq_label);
                    freqLabel.setText(baseFreqs.get(baseFreqIndex).toString());
                    // The tag holds the column index that setActiveFreqLabel compares with the
                    // slider's column.
                    freqLabel.setTag(baseFreqIndex);
                    freqLabels.add(freqLabel);
                    // setup dividers
                    if (baseFreqIndex == baseFreqs.size() - 1) {
                        child.findViewById(R.id.freq_band_column_right_divider).setVisibility(View.GONE);
                        child.findViewById(R.id.freq_label_column_right_divider).setVisibility(View.GONE);
                    } else {
                        child.findViewById(R.id.freq_band_column_right_divider).setVisibility(View.VISIBLE);
                        child.findViewById(R.id.freq_label_column_right_divider).setVisibility(View.VISIBLE);
                    }
                    RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    // Columns are placed by left margin. With 216 px columns, column 2 starts at
                    // 432 px.
                    lParam.setMargins((int) widthBaseFreq * baseFreqIndex, 0, 0, 0);
                    lParam.width = (int) widthBaseFreq;
                    child.setLayoutParams(lParam);
                    viewFreqBand.addView(child, lParam);
                    // Only the first column posts a measurement runnable. It runs after layout,
                    // and if the label bar still has no height the slider is not drawn on this
                    // pass.
                    if (baseFreqIndex == 0) {
                        child.post(new Runnable() {
                            //wait for ui until all views are rendered
                            @Override
                            public void run() {

                                heightFreqLabelsBar = child.findViewById(R.id.freq_bar).getHeight();
                                if (heightFreqLabelsBar > 0) {
                                    drawSlider();
                                    setActiveFreqLabel();
                                    // Moves the band's bottom divider to the top edge of the
                                    // frequency label bar.
                                    fragmentView.findViewById(R.id.fm_band_bottom_divider).setY(
                                            fragmentView.findViewById(R.id.radio_content).getHeight() -
                                                    heightFreqLabelsBar);
                                }
                            }
                        });
                    }
                }
                for (final RadioStation station : RadioService.fmGridStations) {
                    final RadioView radioView = new RadioView(station);
                    // draw radioView
                    final ViewGroup iconView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.grid_radio_view, null);
                    ImageView img = (ImageView) iconView.findViewById(R.id.abroadIcon);
                    // Picasso loads the logo asynchronously, showing a placeholder meanwhile and a
                    // fallback logo on error.
                    app.getPicassoInstance()
                            .load(station.icon)
                            .error(R.mipmap.ic_logo_circle)
                            .placeholder(R.mipmap.ic_logo_circle_drawer)
                            .into(img);
                    viewFreqBand.addView(iconView);

                    // The fractional MHz part sets the height. For 101.7 it is about 0.7, so with
                    // a 600 px band and 100 px icons posY = (600 - 150) × 0.7 ≈ 315.
                    float fracF = station.freq % 1;
                    float posX = getRadioViewX(station);
                    float posY = (heightFreqBand - widthIcon * 1.5f) * fracF;
                    // Clamped when the band is shorter than 1.5 icon widths, which would otherwise
                    // give a negative position.
                    if (posY < 0) posY = 0;
                    // iconView.setX uses the left edge, while radioView keeps the centre posX that the
                    // slider math compares against.
                    iconView.setX(posX - widthIcon / 2);
                    radioView.setLeft(posX);
                    iconView.setY(posY);
                    radioView.setTop(posY);
                    radioView.setView(iconView);
                    stationIconsList.add(radioView);

                    // listener for station imageView
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (radioView.getStation().state) {
                                case BUFF:
                                    app.stopRadio();
                                    break;
                                case PLAY:
                                    app.stopRadio();
                                    break;
                                case STOP:
                                    app.playRadio(radioView.getStation());
                                    break;
                                default:
                                    app.playRadio(radioView.getStation());
                                    break;
                            }
                            moveLineToView(radioView, 2);
                            currentStationLabel.setText(station.name);
                            Tools.showLikeState(app, likeStarButton);
                        }
                    });
                    // if station is selected than set playing mask auto to mask view
                    if (RadioService.theStation != null) {
                        if (radioView.getStation().id == RadioService.theStation.id) {
                            iconView.findViewById(R.id.radio_image_mask).setScaleX(1);
                            iconView.findViewById(R.id.abroadIcon).setScaleX(1);
                            iconView.findViewById(R.id.abroadIcon).setScaleY(1);
                            iconView.findViewById(R.id.radio_image_mask).setScaleY(1);
                            radioView.setActive(true);
                            switch (radioView.getStation().state) {
                                case STOP:
                                default:
                                    setStopMask(radioView);
                                    break;
                                case BUFF:
                                    setBuffMask(radioView);
                                    break;
                                case PLAY:
                                    setPlayMask(radioView);
                                    break;
                            }
                        }
                    }
                }
            }
        });
    }


    /**
     * Removing the slider first keeps only one instance in the band. Re-adding it at index 1
     * places it right after the first column in drawing order, under the later columns and station
     * icons.
     */
    @SuppressLint("InflateParams")
    void drawSlider() {
        viewFreqBand.removeView(Slider);
        viewFreqBand.addView(Slider, 1);
        // Posted so the arrow's height is read after the slider itself has been measured.
        Slider.post(new Runnable() {
            @Override
            public void run() {
                // Roughly half the arrow height: a 44 px arrow gives (int)(44 / 2.2) = 20.
                int pad = (int) (Slider.findViewById(R.id.arrow_bottom).getHeight() / 2.2);

                RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams(
                        (int) widthSlider, RelativeLayout.LayoutParams.MATCH_PARENT);
                // The slider ends above the label bar except for pad, so its arrow overlaps the
                // bar. The background is inset by the same pad so it stops where the arrow begins.
                lParam.setMargins(0, 0, 0, heightFreqLabelsBar - pad);
                Slider.setLayoutParams(lParam);

                lParam = new RelativeLayout.LayoutParams(
                        (int) widthSlider, RelativeLayout.LayoutParams.MATCH_PARENT);
                lParam.setMargins(0, 0, 0, pad);
                Slider.findViewById(R.id.slider_background).setLayoutParams(lParam);
            }
        });
        // With no current station the slider parks at the left edge; otherwise it jumps, without
        // animation, to that station.
        if (RadioService.theStation == null) {
            Slider.setX(0);
        } else {
            moveLineToStation(RadioService.theStation);
        }
    }

    /**
     * The slider's column is its centre divided by the column width. With the slider at X 300 and
     * 216 px columns, the centre is 408, which gives column 1. That label becomes accent-coloured
     * at 18 and the rest use the theme colour at 14.
     */
    void setActiveFreqLabel() {
        int sliderColumn = (int) (getSliderCenterX() / widthBaseFreq);
        for (TextView tv : freqLabels) {
            if ((Integer) tv.getTag() == sliderColumn) {
                tv.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                tv.setTextSize(18);
            } else {
                tv.setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));
                tv.setTextSize(14);
            }
        }
    }

    /*
     * calculate real pos of iconView in frequency grid
     * */
    int getRadioViewX(RadioStation station) {
        float stationFreqFractional = station.freq;
        float freqI = (int) stationFreqFractional;
        stationFreqFractional -= freqI;
        stationFreqFractional *= widthBaseFreq;
        // get index of freq
        float posX = getStationFreqIndex(station.freq, baseFreqs) * widthBaseFreq + widthIconView /4 + stationFreqFractional;
        // Keeps icons at least 20 px from the band's left edge.
        if (posX < 20) {
            posX = 20;
        }
        if (posX + widthIconView > baseFreqs.size() * widthBaseFreq) {
            // if out of frequency grid than place on rigt corner
            posX = (baseFreqs.size()) * widthBaseFreq - widthIconView / 2;
        }
        return (int) posX;
    }

    /**
     * Jumps without animation and records curLeftLine, so a later moveLineToView animates from
     * here.
     */
    private void moveLineToStation(RadioStation station) {
        // Same centring as in moveLineToView, but based on the computed centre rather than the
        // icon view's X: the slider centre lands on the centre that onMoveLine compares against.
        final int x = getRadioViewX(station) - Slider.getWidth() / 2;
        Slider.setX(x);
        curLeftLine = x;
    }

    /*
     * return list of base frequencies sorted by ascending
     * */
    List<Integer> getSortedBaseFreqs() {
        List<Integer> f = new ArrayList<>();
        // fill list
        for (RadioStation s : RadioService.fmGridStations) {
            if (!f.contains((int) (s.freq))) {
                f.add((int) s.freq);
            }
        }
        // sort by ascending
        Collections.sort(f);
        int last;
        if (f.size() > 0) {
            last = f.get(f.size() - 1);
        } else {
            last = 87;
        }

        if (f.size() < FREQS_ON_SCREEN) {
            int loopNum = FREQS_ON_SCREEN - f.size();
            for (int i = 0; i < loopNum; i++) {
                last++;
                f.add(last);
            }
        }
        return f;
    }

    /**
     * Linear search by truncated MHz that unboxes each entry for an int comparison. It returns -1
     * when no column matches.
     */
    int getStationFreqIndex(float freq, List<Integer> freqList) {
        for (int index = 0; index < freqList.size(); index++) {
            if (freqList.get(index) == ((int) freq)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * An icon's centre for the slider hit test is its X plus half of widthIcon.
     */
    private int getViewCenterX(RadioView view) {
        return (int) (view.view.getX() + widthIcon / 2);
    }

    private int getSliderCenterX() {
        return (int) (Slider.getX() + widthSlider / 2);
    }

    /**
     * Play another radio if Slider was "underlapped" another radioView icon
     */
    private void onMoveLine() {
        setActiveFreqLabel();
        if (RadioService.theStation != null) {
            if (RadioService.theStation.state != RadioStation.State.ENABLED) {
                for (RadioView rv : stationIconsList) {
                    if (getSliderCenterX() >= getViewCenterX(rv) - VIEW_ACTIVE_PAD
                            && getSliderCenterX() <= getViewCenterX(rv) + VIEW_ACTIVE_PAD) {
                        // needed view is found
                        if (RadioService.theStation.id != rv.getStation().id) {
                            app.playRadio(rv.getStation());
                        }
                    }
                }
            }
        }
    }

    /**
     * Stopped look: play mask shown, buffering spinner and both rings hidden, and their animations
     * cleared.
     */
    private void setStopMask(RadioView rv) {
        rv.getView().findViewById(R.id.radio_image_buff).setVisibility(View.INVISIBLE);
        rv.getView().findViewById(R.id.radio_image_buff).clearAnimation();
        ((ImageView) rv.getView().findViewById(R.id.radio_image_mask)).
                setImageResource(R.drawable.play_mask_station);
        rv.getView().findViewById(R.id.grid_radio_play_1).setVisibility(View.GONE);
        rv.getView().findViewById(R.id.grid_radio_play_2).setVisibility(View.GONE);
        rv.getView().findViewById(R.id.grid_radio_play_1).clearAnimation();
        rv.getView().findViewById(R.id.grid_radio_play_2).clearAnimation();
    }

    /**
     * Playing look: pause mask shown, buffering cleared, and both rings started with the shared
     * anim1 and anim2.
     */
    private void setPlayMask(RadioView rv) {
        rv.getView().findViewById(R.id.radio_image_buff).setVisibility(View.INVISIBLE);
        rv.getView().findViewById(R.id.radio_image_buff).clearAnimation();
        ((ImageView) rv.getView().findViewById(R.id.radio_image_mask)).
                setImageResource(R.drawable.pause_mask_station);
        rv.getView().findViewById(R.id.grid_radio_play_1).setVisibility(View.VISIBLE);
        rv.getView().findViewById(R.id.grid_radio_play_2).setVisibility(View.VISIBLE);
        rv.getView().findViewById(R.id.grid_radio_play_1).startAnimation(anim1);
        rv.getView().findViewById(R.id.grid_radio_play_2).startAnimation(anim2);
    }

    /**
     * Buffering look. It also marks the icon active, which onPlayRadio and onStopRadio require
     * before they show their own masks.
     */
    private void setBuffMask(RadioView rv) {
        ((ImageView) rv.getView().findViewById(R.id.radio_image_mask)).
                setImageResource(R.drawable.empty_mask_station);
        rv.setActive(true);
        rv.getView().findViewById(R.id.grid_radio_play_1).setVisibility(View.GONE);
        rv.getView().findViewById(R.id.grid_radio_play_2).setVisibility(View.GONE);
        rv.getView().findViewById(R.id.grid_radio_play_1).clearAnimation();
        rv.getView().findViewById(R.id.grid_radio_play_2).clearAnimation();
        rv.getView().findViewById(R.id.radio_image_buff).setVisibility(View.VISIBLE);
        rv.getView().findViewById(R.id.radio_image_buff).startAnimation(animBuff);
    }

    /**
     * Clears the active flag along with every mask and animation, so this icon is ignored by the
     * active checks later on.
     */
    private void setNoneMask(RadioView rv) {
        rv.getView().findViewById(R.id.radio_image_buff).setVisibility(View.INVISIBLE);
        rv.setActive(false);
        rv.getView().findViewById(R.id.radio_image_buff).clearAnimation();
        ((ImageView) rv.getView().findViewById(R.id.radio_image_mask)).setImageResource
                (R.drawable.transparent_mask);
        rv.getView().findViewById(R.id.grid_radio_play_1).setVisibility(View.GONE);
        rv.getView().findViewById(R.id.grid_radio_play_2).setVisibility(View.GONE);
        rv.getView().findViewById(R.id.grid_radio_play_1).clearAnimation();
        rv.getView().findViewById(R.id.grid_radio_play_2).clearAnimation();
    }

    /**
     * Stops the horizontal scroll view from intercepting the gesture, so dragging the slider does
     * not scroll the band. Down, up and move are consumed; other actions return false.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        viewFreqBandScroll.requestDisallowInterceptTouchEvent(true);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handleTouchDown(view, event);
                return true;
            case MotionEvent.ACTION_UP:
                handleTouchUp(view, event);
                return true;
            case MotionEvent.ACTION_MOVE:
                handleTouchMove(view, event);
                return true;
        }
        return false;
    }

    private void handleTouchDown(View view, MotionEvent event) {
        // For example, with the slider at X 400 and the finger at raw X 450, dX is -50, and each
        // move sets the slider to the finger's raw X minus 50.
        dX = Slider.getX() - event.getRawX();
    }

    private void handleTouchMove(View view, MotionEvent event) {
        // The slider may overhang either end by a third of its width. With 216 px it moves from
        // -72 to the band width minus 144.
        int pad = Slider.getWidth() / 3;
        switch (view.getId()) {
            case R.id.slider:
                curLeftLine = event.getRawX() + dX;
                if (curLeftLine < -pad) curLeftLine = -pad;
                if (curLeftLine > viewFreqBand.getWidth() - Slider.getWidth() + pad)
                    curLeftLine = viewFreqBand.getWidth() - Slider.getWidth() + pad;
                view.setX(curLeftLine);
                setActiveFreqLabel();

                onMoveLine();
        }
    }

    /**
     * moveLineToView also calls this with a null event, so the event must not be read here.
     */
    private void handleTouchUp(View view, MotionEvent event) {
        switch (view.getId()) {
            case R.id.slider:
                onMoveLine();
        }
    }

    /**
     * Runs only once per fragment. The two rings use different periods (3 s and 5 s), a very large
     * repeat count and a linear interpolation.
     */
    private void animSetup(){
        if (!animSetup) {
            animSetup = true;
            anim1.setDuration(3000);
            anim2.setDuration(5000);
            anim1.setRepeatCount(100000000);
            anim2.setRepeatCount(100000000);
            anim1.setInterpolator(new Interpolator() {
                @Override
                public float getInterpolation(float v) {
                    return v;
                }
            });
            anim2.setInterpolator(new Interpolator() {
                @Override
                public float getInterpolation(float v) {
                    return v;
                }
            });
        }
    }

    /**
     * Registered with EventBus's default thread mode, so it runs on the thread that posted the
     * event. Any non-null action refreshes the label, the star and the label's click target. The
     * bottom icon is set to play and then switched to pause only for PLAY.
     */
    @Subscribe
    public void onEvent(EventRadioOtherControl e) {
        if (e.action != null) {
            // general actions
            currentStationLabel.setText(RadioService.theStation.name);
            Tools.showLikeState(app, likeStarButton);
            currentStationLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    app.openStationActivity(RadioService.theStation, app.getActiveList());
                }
            });
            // special actions
            ((ImageView) fragmentView.findViewById(R.id.bottomControlIcon)).setImageDrawable(ContextCompat.getDrawable(getActivity(),
                    R.drawable.exo_controls_play));
            switch (e.action) {
                case PLAY:
                    onPlayRadio();
                    ((ImageView) fragmentView.findViewById(R.id.bottomControlIcon)).setImageDrawable(ContextCompat.getDrawable(getActivity(),
                            R.drawable.exo_controls_pause));
                    break;
                case BUFF:
                    onBuffRadio();
                    break;
                case ENABLED:
                case STOP:
                    onStopRadio();
                    break;
            }

        }
    }


    /**
     * Move the slider to the given station icon, animated while the fragment is visible.
     *
     * @param flag <li>0, 1 - check for stations under the slider on every animation step<li/>
     *             <li>0, 2 - handle the slider as released when the animation ends<li/>
     */
    private void moveLineToView(RadioView radioView, int flag) {
        final float x1 = curLeftLine;
        final int x2 = (int) (radioView.view.getX() + widthIconView / 2) - Slider.getWidth() / 2;
        if (visible) {
            ValueAnimator anim = ValueAnimator.ofFloat(x1, x2);
            anim.setDuration(350);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Slider.setX((float) animation.getAnimatedValue());
                    curLeftLine = (float) animation.getAnimatedValue();
                    // Flags 0 and 1 check for a station under the slider at every frame, so
                    // sweeping past icons can switch playback along the way.
                    if (flag == 0 || flag == 1) {
                        onMoveLine();
                    }
                }
            });
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // At the end the slider is checked once more. Flags 0 and 2 also run the
                    // release handling, which repeats that check.
                    onMoveLine();
                    if (flag == 2 || flag == 0) {
                        handleTouchUp(Slider, null);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            anim.start();
        } else {
            Slider.setX(x2);
            curLeftLine = x2;
            for (RadioView rv : stationIconsList) {
                if (rv.isActive()) {
                    rv.getView().findViewById(R.id.abroadIcon).setScaleX(1);
                    rv.getView().findViewById(R.id.radio_image_mask).setScaleX(1);
                    rv.getView().findViewById(R.id.abroadIcon).setScaleY(1);
                    rv.getView().findViewById(R.id.radio_image_mask).setScaleY(1);
                } else {
                    rv.getView().findViewById(R.id.abroadIcon).setScaleX(0.8f);
                    rv.getView().findViewById(R.id.radio_image_mask).setScaleX(0.8f);
                    rv.getView().findViewById(R.id.abroadIcon).setScaleY(0.8f);
                    rv.getView().findViewById(R.id.radio_image_mask).setScaleY(0.8f);
                }
            }
            setActiveFreqLabel();
        }
    }

    /**
     * Only an icon that matches the current station and is already active, normally from
     * buffering, gets the playing look. Every other icon is reset and loses its active flag.
     */
    private void onPlayRadio() {
        if (!visible) return;
        RadioStation selectedStation = app.getCurrentStation();
        if (selectedStation != null) {
            for (RadioView rv : stationIconsList) {
                if (rv.getStation().id == selectedStation.id && rv.isActive()) {
                    setPlayMask(rv);
                } else {
                    setNoneMask(rv);
                }
            }
        }
    }

    /**
     * Same matching as onPlayRadio, but the matching active icon gets the stopped look.
     */
    private void onStopRadio() {
        if (!visible) return;
        RadioStation selectedStation = app.getCurrentStation();
        if (selectedStation != null) {
            for (RadioView rv : stationIconsList) {
                if (rv.getStation().id == selectedStation.id && rv.isActive()) {
                    setStopMask(rv);
                } else {
                    setNoneMask(rv);
                }
            }
        }
    }

    /**
     * Matches by id alone, and setBuffMask marks the icon active, which lets the later PLAY or
     * STOP event find it.
     */
    public void onBuffRadio() {
        if (!visible) return;
        RadioStation selectedStation = app.getCurrentStation();
        if (selectedStation != null) {
            for (RadioView rv : stationIconsList) {
                if (rv.getStation().id == selectedStation.id) {
                    setBuffMask(rv);
                } else {
                    setNoneMask(rv);
                }
            }
        }
    }

    /**
     * Sends a separate form POST for the current city's stations, sorted by name, and takes the
     * time zone of the first station returned. "UTC" is replaced with "GMT" so TextClock gets an
     * ID such as "GMT+3". A failure is ignored, and the clock then stays hidden after onPause.
     */
    public void getTZ() {
        OkHttpClient client = new OkHttpClient();
        final FormBody formBody = new FormBody.Builder()
                .add("city_id", String.valueOf(app.loadCurrentCity().getId()))
                .add("name", "")
                .add("jenre_id", "")
                .add("order", "name asc")
                .build();
        Request request = new Request.Builder()
                .url("https://stations.example/ajax/Radio/getRadios")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {

            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    String res = response.body().string();
                    final ArrayList<RadioStation> list = app.jsonGetRadios_Stations(res);
                    // An empty result leaves RadioService.currentTZ and the clock unchanged.
                    if (list.size() > 0) {
                        RadioService.currentTZ = list.get(0).tz;
                        // Only updates the clock while the fragment is still attached to an
                        // activity and its view exists.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (fragmentView != null) {
                                        fragmentView.findViewById(R.id.textClock).setVisibility(View.VISIBLE);
                                        ((TextClock) fragmentView.findViewById(R.id.textClock))
                                                .setTimeZone(list.get(0).tz.replace("UTC", "GMT"));
                                    }
                                }
                            });
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
