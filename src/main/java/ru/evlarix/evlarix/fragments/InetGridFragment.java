/*
 * Shows the internet radio stations as a line chart over their first characters and lets the user
 * pick and play them. loadInetStations fetches the station list, sorts it by name and stores it in
 * RadioService.inetStations. getStationsTree then groups it by first character, and updateGrid
 * draws one point per group whose height follows the group's size, with a tappable letter under
 * each. Tapping a point or letter calls selectIndex, which fills the bottom bar list with that
 * group's stations. Playback events from EventBus move two spinning star views onto the playing
 * station's point through getActiveStationCoords and handleStar, so stationsTree and Indices must
 * always come from the same grouping.
 */
package ru.evlarix.evlarix.fragments;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.evlarix.evlarix.MainActivity;
import ru.evlarix.evlarix.R;
import ru.evlarix.evlarix.RadioApp;
import ru.evlarix.evlarix.RadioService;
import ru.evlarix.evlarix.adapters.StationsBarAdapter;
import ru.evlarix.evlarix.data.Config;
import ru.evlarix.evlarix.data.Constants;
import ru.evlarix.evlarix.data.RadioStation;
import ru.evlarix.evlarix.events.EventLike;
import ru.evlarix.evlarix.events.EventRadioOtherControl;
import ru.evlarix.evlarix.io.HttpHelper;
import ru.evlarix.evlarix.io.JSONHelper;
import ru.evlarix.evlarix.tools.Tools;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class InetGridFragment extends Fragment implements View.OnTouchListener {

    LayoutInflater inflater;

    /**
     * Caps how many sections are fitted to the screen width; with more letters each section keeps
     * a tenth of the width and the grid scrolls sideways.
     */
    final int MAX_SECTIONS_ON_SCREEN = 10;

    /**
     * Height in pixels of the index row under the chart, converted from 58dp in onCreateView; the
     * chart's eight rows share the height left above it.
     */
    int BOTTOM_BAR_HEIGHT;

    private View fragmentView;

    ViewGroup container;

    RadioApp app;

    /**
     * Assigned by selectIndex; updateGrid scrolls it only after calling selectIndex itself.
     */
    RecyclerView bottomList;

    RelativeLayout grid;

    /**
     * Letter and Indices position the stars are drawn at; handleStar reads these, and they are
     * copied from keyLetter and keyIndex before each repositioning.
     */
    int starActiveIndex = -1;
    String starActiveLetter = "";
    /**
     * Where the playing station sits: its letter, that letter's position in Indices, and its
     * position inside the letter's list, as found by getActiveStationCoords; keyIndex is -1 when
     * nothing was found.
     */
    String keyLetter = "";
    int keyIndex = -1;
    int stationIndex = -1;


    /**
     * Two stacked star images spun in opposite directions; setStars creates a new pair on every
     * grid rebuild.
     */
    ImageView starFirst, starSecond;

    ObjectAnimator animationFirst;
    ObjectAnimator animationSecond;

    TextView currentStation, currentGenre;

    ImageButton likeStarButton;

    private SwipeRefreshLayout swipeContainer;

    private Context ctx;

    StationsBarAdapter stationsBarAdapter;

    /**
     * Stations grouped by first character with keys in String order; Indices holds the same keys
     * as an array, so Indices[i] is drawn on section boundary i + 1.
     */
    TreeMap<String, ArrayList<RadioStation>> stationsTree = new TreeMap<>();
    String[] Indices = new String[0];

    /**
     * Pixel sizes read and derived in updateGrid; actualSections is one more than the number of
     * letters, so the points sit on the inner section boundaries with a full section before the
     * first and after the last.
     */
    int contentWidth = 0, contentHeight = 0, sectionHeight = 0, sectionWidth = 0, actualSections = 0;

    HorizontalScrollView gridScrollView;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Casts the host to MainActivity, so this fragment must be hosted by one; onResume sets the
     * same title again.
     */
    @Override
    public void onStart() {

        Activity act = getActivity();
        if (act != null) {
            ((MainActivity) act).setToolbarTitle(R.string.title_listen_radios, true);
        }

        super.onStart();

    }


    /**
     * Wires the views and then starts the station download; the chart itself is drawn later, by
     * updateGrid, once the stations have arrived.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;
        this.container = container;

        ctx = getActivity();

        app = RadioApp.getInstance();

        BOTTOM_BAR_HEIGHT = (int) Tools.dp2px(getActivity(), 58);

        fragmentView = inflater.inflate(R.layout.frg_inet_grid, container, false);


        currentStation = (TextView) fragmentView.findViewById(R.id.currentStation);
        currentGenre = (TextView) fragmentView.findViewById(R.id.currentGenre);

        likeStarButton = (ImageButton) fragmentView.findViewById(R.id.likeStarButton);
        // Toggles the favourite flag of the playing station, posts an EventLike with the matching
        // action and shows the new state; with no current station the icon just resets to white.
        likeStarButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                RadioStation currentStation = app.getCurrentStation();

                likeStarButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.like_star_white));

                if (currentStation != null) {

                    if (RadioApp.isStationFav(currentStation)) {
                        RadioApp.setStationFav(getActivity(), currentStation, false);

                        EventBus.getDefault().post(new EventLike(EventLike.Action.DISLIKE, currentStation));

                        likeStarButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.like_star_white));

                        Toast.makeText(getActivity(), "Вы удалили из избранного " + currentStation.name, Toast.LENGTH_SHORT).show();

                    } else {
                        RadioApp.setStationFav(getActivity(), currentStation, true);
                        EventBus.getDefault().post(new EventLike(EventLike.Action.LIKE, currentStation));
                        likeStarButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.like_star_red));
                        Toast.makeText(getActivity(), "Вы добавили в избранное " + currentStation.name, Toast.LENGTH_SHORT).show();

                    }
                }
            }
        });

        View viewTypeSelector = fragmentView.findViewById(R.id.viewTypeSelector);

        // Leaves this view for the main media selector by changing the global media type and
        // asking the activity to rebuild its main view.
        viewTypeSelector.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioApp.currentMediaType = Constants.MEDIA_MAIN_SELECTOR;
                RadioApp.mainActivity.refreshMainView();

            }
        });

        swipeContainer = (SwipeRefreshLayout) fragmentView.findViewById(R.id.swipeContainerInetGrid);
        // The swipe gesture is disabled, so the spinner is driven only by loadInetStations; a
        // refresh, if one fires, just stops the spinner.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                swipeContainer.setRefreshing(false);
            }
        });
        swipeContainer.setColorSchemeResources(R.color.colorAccent);
        swipeContainer.setEnabled(false);

        // Both play buttons pass their view tag to runRandomStation, where "0" toggles the current
        // station and any other tag plays a random one.
        View firstPlayButton = fragmentView.findViewById(R.id.firstButton);
        firstPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               runRandomStation( (String)v.getTag());
            }
        });

        View secondPlayButton = fragmentView.findViewById(R.id.secondButton);
        secondPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runRandomStation( (String)v.getTag());
            }
        });

        // Called directly so the EventBus registration and the theme colours are in place before
        // the download starts; the lifecycle calls onResume again afterwards, and the isRegistered
        // check there keeps that second call from registering twice.
        onResume();

        try {
            // swipeContainer has to be assigned above this call, because loadInetStations starts
            // its spinner straight away.
            loadInetStations();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return fragmentView;
    }


    /**
     * Registers for playback events, marks the global state as the internet grid view and applies
     * the colours and icons of the active Config theme.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        RadioApp.currentMediaType = Constants.MEDIA_INET;
        RadioApp.currentInetType = Constants.INET_TYPE_GRID;

        fragmentView.findViewById(R.id.containerInetGrid).setBackground( ContextCompat.getDrawable(getActivity(), Config.resBackground) );
        fragmentView.findViewById(R.id.divider_1).setBackgroundColor( ContextCompat.getColor(getActivity(), Config.resColor) );

        ((ImageView) fragmentView.findViewById(R.id.viewTypeSelector)).setImageDrawable(ContextCompat.getDrawable(getActivity(), Config.iconGrid[Config.activeIndex]));
        currentStation.setTextColor( ContextCompat.getColor(getActivity(), Config.resColor) );
        currentGenre.setTextColor( ContextCompat.getColor(getActivity(), Config.resColor) );

        ((TextView) fragmentView.findViewById(R.id.bottom_bar_label)).setTextColor( ContextCompat.getColor(getActivity(), Config.resColor) );

        currentGenre.setVisibility(View.GONE);

        RadioApp.mainActivity.setToolbarTitle(R.string.title_listen_radios, true);

        RadioApp.mainActivity.settingsButton.setVisibility(View.VISIBLE);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A result without an Intent (the screen backed out of) changes nothing.
        if (requestCode == Constants.RC_SELECT_INET_VIEW && data != null) {
            int selected = data.getIntExtra("SelectedInetView", 0);
            // Only a choice of 1 asks the activity to reselect the internet media type; any other
            // value is ignored.
            if (selected == 1) {
                RadioApp.mainActivity.selectMediaType(Constants.MEDIA_INET);
            }
        }

    }


    @Override
    public void onDestroy() {

        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }


    /**
     * Follows playback state changes: the control icon falls back to play for every action and
     * switches to pause only for BUFF and PLAY, which also show the station name, its like state
     * and the stars.
     */
    @Subscribe
    public void onEvent(EventRadioOtherControl control) {
        if (control.action != null) {

            // The stars are pointed at the key letter and index as they stand when the event
            // arrives.
            starActiveIndex = keyIndex;
            starActiveLetter = keyLetter;

            ((ImageView) fragmentView.findViewById(R.id.bottomControlIcon)).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.exo_controls_play));

            switch (control.action) {

                // Stopping or re-enabling hides the stars but leaves the station name and like
                // state as they were.
                case STOP:
                case ENABLED:

                    handleStar(false);

                    break;

                case BUFF:
                case PLAY:

                    ((ImageView) fragmentView.findViewById(R.id.bottomControlIcon)).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.exo_controls_pause));

                    // Reads RadioService.theStation, which must be set whenever a PLAY or BUFF
                    // event is posted.
                    currentStation.setText(RadioService.theStation.name);

                    Tools.showLikeState(app, likeStarButton);

                    currentStation.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            app.openStationActivity(RadioService.theStation, RadioService.inetIndexStations);
                        }
                    });

                    getActiveStationCoords();
                    handleStar(true);

                    break;
            }
        }
    }


    /**
     * Stops event delivery while the fragment is paused and takes the stars off the grid;
     * updateGrid adds a new pair when it next runs.
     */
    @Override
    public void onPause() {

        super.onPause();

        EventBus.getDefault().unregister(this);

        if (starFirst != null && grid != null) {
            grid.removeView(starFirst);
            grid.removeView(starSecond);
        }

    }


    /**
     * Rebuilds the whole chart: sizes the grid, draws the lines and the station-count line into a
     * bitmap used as the grid background, adds clickable points and letters, then restores the
     * selection, stars and scroll position for the playing station.
     */
    public void updateGrid() {

        // Posted to the content view so the widths and heights are read once the view has been
        // laid out, rather than as zero.
        fragmentView.findViewById(R.id.radio_content).post( new Runnable() {
            public void run() {

                contentWidth = fragmentView.findViewById(R.id.radio_content).getWidth();
                contentHeight = fragmentView.findViewById(R.id.grid_inet).getHeight();
                gridScrollView = (HorizontalScrollView) fragmentView.findViewById(R.id.grid_scroll);

                actualSections = Indices.length + 1;

                // Eight equal rows above the index row. For example, contentHeight 900 and a
                // 174-pixel bar give (900 - 174) / 8 = 90 per row, with integer division dropping
                // any remainder.
                sectionHeight = (contentHeight - BOTTOM_BAR_HEIGHT) / 8;
                // For example, with a 1000-pixel width, 5 letters give 6 sections of 1000 / 6 =
                // 166 pixels, while 20 letters give 21 sections, more than 10, so each is 100
                // pixels and the grid is 2100 pixels wide.
                sectionWidth = (actualSections > MAX_SECTIONS_ON_SCREEN) ? (contentWidth / MAX_SECTIONS_ON_SCREEN) : (contentWidth / actualSections);

                grid = (RelativeLayout) fragmentView.findViewById(R.id.grid_inet);
                // Giving the grid the width of every section is what lets the HorizontalScrollView
                // scroll once that width exceeds the screen.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sectionWidth * actualSections, ViewGroup.LayoutParams.MATCH_PARENT);
                grid.setLayoutParams(params);

                RelativeLayout gridIndices = (RelativeLayout) grid.findViewById(R.id.grid_inet_indexes);
                RelativeLayout.LayoutParams paramsInd = new RelativeLayout.LayoutParams(sectionWidth * actualSections, BOTTOM_BAR_HEIGHT);
                paramsInd.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                gridIndices.setLayoutParams(paramsInd);
                // A rebuild starts from the index row alone (the grid's first child), so the points,
                // labels, letters and stars of an earlier run do not pile up.
                grid.removeViews(1, grid.getChildCount() - 1);
                gridIndices.removeAllViews();

                // The static lines and the count line are drawn once into a bitmap the size of the
                // whole grid, which becomes its background at the end.
                Bitmap chart = Bitmap.createBitmap(actualSections * sectionWidth, contentHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(chart);
                Paint borders = new Paint();
                borders.setColor(ContextCompat.getColor(ctx, R.color.clearWhite));
                borders.setStrokeWidth(1);

                // vertical lines
                for (int i = 0; i <= actualSections; i++) {
                    canvas.drawLine(i * sectionWidth, 0, i * sectionWidth, contentHeight - BOTTOM_BAR_HEIGHT - 3, borders);
                    if (i > 0 && i < actualSections) {
                        TextView tx = new TextView(ctx);
                        tx.setText(Indices[i - 1]);

                        if (Tools.isValidISOLatin(Indices[i - 1])) {
                            tx.setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));
                        } else {
                            tx.setTextColor(ContextCompat.getColor(ctx, Config.gridIndexLetters[Config.activeIndex]));
                        }
                        tx.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/lato-regular.ttf"));
                        tx.setTextSize(24);

                        tx.setTag(Indices[i - 1]);
                        tx.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                selectIndex((String)view.getTag());
                            }
                        });

                        // Placed 8dp to the left of its boundary line, 30 pixels down inside the
                        // index row; tapping it opens that letter's stations.
                        tx.setX(i * sectionWidth - Tools.dp2px(ctx, 8));
                        tx.setY(30);
                        gridIndices.addView(tx);
                    }
                }

                // horizontal lines
                for (int i = 0; i < 9; i++) {
                    if (i == 8) borders.setStrokeWidth(Tools.dp2px(ctx, 3));
                    canvas.drawLine(0, i * sectionHeight, actualSections * sectionWidth, i * sectionHeight, borders);
                }

                borders.setColor(ContextCompat.getColor(ctx, Config.gridColorsFirst[Config.activeIndex]));
                borders.setStrokeWidth(Tools.dp2px(ctx, 3));

                // startX and startY carry the previous point, so each pass draws one segment into
                // the new point; startY of -1 marks the first point, whose segment runs flat in
                // from the left edge.
                int i, startX = 0, startY = -1;

                for (i = 0; i <= actualSections; i++) {

                    if (i > 0 && i < actualSections) {

                        String letter = Indices[i - 1];

                        // Each point's height grows with its station count, capped at seven of the
                        // eight rows. For example, with sectionHeight 100, a letter with 3
                        // stations gives y = (8 - 3) * 100 = 500, and one with 12 stations is
                        // capped to rows = 7, so y = 100. This expects every index to have a list in
                        // stationsTree.
                        int rows = Math.min(7, stationsTree.get(letter).size()),
                                y = (8 - rows) * sectionHeight,
                                x = i * sectionWidth;

                        startY = (startY == -1) ? y : startY;
                        canvas.drawLine(startX, startY, x, y, borders);

                        View circle = new View(ctx);

                        // Offset by 11dp, half of the 22dp size, so the circle is centred on the
                        // point.
                        circle.setX(x - (int) Tools.dp2px(ctx, 11));
                        circle.setY(y - (int) Tools.dp2px(ctx, 11));

                        circle.setBackground(ContextCompat.getDrawable(ctx, R.drawable.round_white_22));
                        circle.setLayoutParams(new LinearLayout.LayoutParams((int) Tools.dp2px(ctx, 22), (int) Tools.dp2px(ctx, 22), 1));

                        circle.setTag(Indices[i - 1]);
                        circle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                selectIndex((String) view.getTag());
                            }
                        });

                        grid.addView(circle);

                        TextView labelSmall = new TextView(ctx);
                        labelSmall.setText(Indices[i - 1]);

                        TextView labelLarge = new TextView(ctx);
                        labelLarge.setText(Indices[i - 1]);

                        // The colour chosen here is used for the segment that leaves this point:
                        // Latin letters select gridColorsFirst and others gridColorsSecond, so a
                        // colour change shows on the segment after the point where the alphabet
                        // changes.
                        if (Tools.isValidISOLatin(Indices[i - 1])) {
                            labelSmall.setTextColor(Color.argb(200, 0, 99, 141));
                            labelLarge.setTextColor(Color.WHITE);
                            borders.setColor(ContextCompat.getColor(ctx, Config.gridColorsFirst[Config.activeIndex]));
                        } else {
                            labelSmall.setTextColor(Color.argb(200, 204, 26, 54));
                            labelLarge.setTextColor(Color.argb(200, 0, 99, 141));
                            borders.setColor(ContextCompat.getColor(ctx, Config.gridColorsSecond[Config.activeIndex]));
                        }

                        labelSmall.setTextSize(14);
                        labelSmall.setTag(Indices[i - 1]);
                        labelSmall.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                selectIndex((String)view.getTag());
                            }
                        });

                        labelLarge.setTextSize(24);
                        labelLarge.setTag(Indices[i - 1]);
                        labelLarge.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                selectIndex((String)view.getTag());
                            }
                        });

                        // measure(0, 0) passes UNSPECIFIED specs, giving the label's natural size
                        // so it can be centred on the point before layout.
                        labelSmall.measure(0, 0);
                        labelSmall.setX(x - labelSmall.getMeasuredWidth() / 2);
                        labelSmall.setY(y - labelSmall.getMeasuredHeight() / 2 - 2);
                        labelSmall.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/lato-regular.ttf"));
                        grid.addView(labelSmall);

                        labelLarge.measure(0, 0);
                        labelLarge.setX(x - labelLarge.getMeasuredWidth() / 2);

                        labelLarge.setY(contentHeight - Tools.dp2px(getActivity(), 56));

                        startX = x;
                        startY = y;
                    }
                }

                // Closes the line flat from the last point to the right edge, in the colour picked
                // at that point.
                canvas.drawLine(startX, startY, actualSections * sectionWidth, startY, borders);
                grid.setBackground(new BitmapDrawable(getResources(), chart));

                // Locates the playing station before the stars are placed; with no station or no
                // match keyIndex stays -1 and the restore block below is skipped.
                getActiveStationCoords();
                // setStars adds new star views on every grid rebuild, after the old ones were
                // removed above. onPause removes the current pair from the grid.
                setStars();

                // Reopens the playing station's letter, scrolls its list to the station and points
                // the stars at it; theStation is non-null here, as keyIndex is set only when it
                // was found.
                if (keyIndex >= 0) {
                    selectIndex(keyLetter);
                    bottomList.scrollToPosition(stationIndex);
                    starActiveLetter = keyLetter;
                    starActiveIndex = keyIndex;

                    if (RadioService.theStation.state == RadioStation.State.PLAY) {
                        handleStar(true);
                    } else {
                        handleStar(false);
                    }

                    gridScrollView.scrollTo(500, 0);
                    gridScrollView.post(new Runnable() {
                        public void run() {
                            // Puts x = keyIndex * sectionWidth half a screen from the left edge:
                            // for keyIndex 12, sectionWidth 100 and width 1000 the scroll is 1200
                            // - 500 = 700, and a negative result leaves the view at its start.
                            gridScrollView.scrollTo(keyIndex * sectionWidth - contentWidth/2, 0);
                        }
                    });

                    currentStation.setText(RadioService.theStation.name);

                    Tools.showLikeState(app, likeStarButton);

                    currentStation.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            app.openStationActivity(RadioService.theStation, RadioService.inetIndexStations);
                        }
                    });

                }

                // A playing station that is not in the freshly loaded list is stopped, its
                // notification cancelled and theStation cleared.
                if (RadioApp.isListed(RadioService.theStation, RadioService.inetStations) == -1) {
                    RadioApp.getInstance().cancelNotification();
                    app.stopRadio();
                    RadioService.theStation = null;
                }

                fragmentView.findViewById(R.id.firstButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runRandomStation((String)v.getTag() );
                    }
                });
                fragmentView.findViewById(R.id.secondButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runRandomStation ( (String)v.getTag() );
                    }
                });

            }
        });
    }

    /**
     * Any playback is stopped first; the tag comes from the pressed button, and a tag of null
     * would throw in equals.
     */
    void runRandomStation(String tag) {

        app.stopRadio();

        Random rnd = new Random();
        // Tag "0" with a current station toggles it: a PLAY or BUFF state stops it, any other
        // state plays it again, and the method returns without choosing a random station.
        if (tag.equals("0")) {
            if (RadioService.theStation != null) {

                if (RadioService.theStation.state == RadioStation.State.PLAY || RadioService.theStation.state == RadioStation.State.BUFF) {
                    app.stopRadio();
                } else {
                    app.playRadio(RadioService.theStation);
                }

                return;
            }
        }

        // nextInt throws on an empty list, so with no loaded station nothing plays.
        if (RadioService.inetStations.isEmpty()) return;
        // nextInt(n) returns 0 to n - 1, so idx is always a valid position in the non-empty list.
        int idx = rnd.nextInt(RadioService.inetStations.size());

        Log.d("---", RadioService.inetStations.get(idx).name);

        app.playRadio(RadioService.inetStations.get(idx));

        // Rebuilds the grid so the key position, bottom list and stars are worked out again for
        // the new station.
        updateGrid();
    }

    /**
     * Swaps the index row for the bottom bar and fills its horizontal list with the stations filed
     * under keyLetter.
     */
    void selectIndex(final String keyLetter) {


        ((TextView) fragmentView.findViewById(R.id.bottom_bar_label)).setText(keyLetter);

        fragmentView.findViewById(R.id.grid_inet_indexes).setVisibility(View.INVISIBLE);
        fragmentView.findViewById(R.id.grid_inet_bottom_bar).setVisibility(View.VISIBLE);

        // A new layout manager and adapter are made on each call, replacing the previous letter's
        // list.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        bottomList = (RecyclerView) fragmentView.findViewById(R.id.bottom_bar_list);
        bottomList.setLayoutManager(layoutManager);

        stationsBarAdapter = new StationsBarAdapter(stationsTree.get(keyLetter));

        bottomList.setAdapter(stationsBarAdapter);
        stationsBarAdapter.notifyDataSetChanged();


        this.keyLetter = keyLetter;

        // The loop compares references, so keyIndex updates only for a string taken from Indices
        // itself, which is what the tags and getActiveStationCoords supply.
        for (int i = 0; i < Indices.length; i++) {
            if (Indices[i] == keyLetter) {
                this.keyIndex = i;
                break;
            }
        }


        // Closing the bar brings back the index row, stops playback and resets the station text;
        // the empty listener makes later taps on the name do nothing.
        fragmentView.findViewById(R.id.bottom_bar_close).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    fragmentView.findViewById(R.id.grid_inet_indexes).setVisibility(View.VISIBLE);
                    fragmentView.findViewById(R.id.grid_inet_bottom_bar).setVisibility(View.INVISIBLE);

                    app.stopRadio();
                    currentStation.setText(R.string.text_evlarix);

                    Tools.showLikeState(app, likeStarButton);

                    currentStation.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });

            }
        });


    }

    private void handleStar(boolean visible) {

        // The stars are always hidden first, so a call with false, or with no list for
        // starActiveLetter, leaves them hidden. Before setStars has run there are no stars.
        if (starFirst == null) return;
        starFirst.setVisibility(View.INVISIBLE);
        starSecond.setVisibility(View.INVISIBLE);

        if (visible && stationsTree.get(starActiveLetter) != null) {

            // Same row as the chart point: for 3 stations h = 8 - 3 = 5, so the stars sit at 5 *
            // sectionHeight, shifted up by half their measured height.
            int h = 8 - Math.min(7, stationsTree.get(starActiveLetter).size());

            starFirst.measure(0, 0);

            starFirst.setY(sectionHeight * h - starFirst.getMeasuredHeight() / 2);
            // The x uses starActiveIndex + 1 because Indices[0] is drawn on the first inner
            // boundary, not at the left edge.
            starFirst.setX((starActiveIndex + 1) * sectionWidth - starFirst.getMeasuredWidth() / 2);

            // starSecond reuses starFirst's measured size; both show the same drawable and are
            // stacked at the same spot.
            starSecond.setY(sectionHeight * h - starFirst.getMeasuredHeight() / 2);
            starSecond.setX((starActiveIndex + 1) * sectionWidth - starFirst.getMeasuredWidth() / 2);

            starFirst.setVisibility(View.VISIBLE);
            starSecond.setVisibility(View.VISIBLE);

        }

    }


    public void loadInetStations() {

        // The spinner shows while loading, and the back button is disabled until the response is
        // handled. A failure or an error status re-enables the back button and stops the spinner.
        swipeContainer.setRefreshing(true);

        Callback callback = new Callback() {

            @Override
            public void onFailure(@NonNull Call call, IOException e) {
                // UI work goes through runOnUiThread and the toast through a background-thread
                // helper, as this callback is not assumed to run on the main thread.
                e.printStackTrace();

                RadioApp.mainActivity.backButtonEnabled = true;

                if (getActivity() != null) {
                    getActivity().runOnUiThread((new Runnable() {
                        @Override
                        public void run() {
                            swipeContainer.setRefreshing(false);
                        }
                    }));
                }

                Tools.backgroundThreadLongToast(getActivity(), app.getString(R.string.error_network));
            }

            @Override
            public void onResponse(@NonNull Call call, Response response) throws IOException {

                if (!response.isSuccessful()) {
                    // An error status takes the failure path: back enabled, spinner off, toast.
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                } else {

                    // string() reads the whole body into memory and closes it.
                    String jsonData =  response.body().string();
                    final ArrayList<RadioStation> parsed = JSONHelper.newInstance(getActivity()).parseJsonInternetRadios(jsonData, app, "---");
                    ArrayList<RadioStation> stations = parsed == null ? new ArrayList<RadioStation>() : parsed;

                    // Sorting by name, ignoring case, fixes the order of the stations inside each
                    // letter list built later. The list is shared only once it is sorted; a body
                    // that parses to no list shares an empty one and shows the no-data message.
                    Collections.sort(stations, new Comparator<RadioStation>() {
                        @Override
                        public int compare(RadioStation lhs, RadioStation rhs) {
                            return lhs.name.compareToIgnoreCase(rhs.name);
                        }
                    });
                    RadioService.inetStations = stations;

                    if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                        @Override
                        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                        public void run() {
                            swipeContainer.setRefreshing(false);
                            // Only a parsed list rebuilds the tree, the indices and the grid, all
                            // three together on the UI thread.
                            if (parsed != null) {
                                stationsTree = getStationsTree(RadioService.inetStations);
                                Indices = getStationsTreeIndices(stationsTree);
                                updateGrid();
                            } else {
                                Toast.makeText(getActivity(), R.string.error_nodata, Toast.LENGTH_LONG).show();
                            }

                            RadioApp.mainActivity.backButtonEnabled = true;
                        }});

                }
            }
        };

        // Disabled before the request is sent, so it is already off by the time any callback runs.
        RadioApp.mainActivity.backButtonEnabled = false;
        HttpHelper.getRadioStations("0", callback);

    }


    /**
     * Searches the tree in Indices order for the station whose id equals the playing station's,
     * stopping at the first match; the values are reset first, so a miss leaves keyLetter empty
     * and keyIndex at -1.
     */
    void getActiveStationCoords() {

      keyLetter = "";
      keyIndex = -1;
      stationIndex = 0;

      if (RadioService.theStation == null) return;
      
      // This assumes every entry in Indices has a non-null list in stationsTree, which holds when
      // both come from the same getStationsTree call, and before the first load, when both are empty.
      for (int i = 0; i < Indices.length; i++) {
          ArrayList<RadioStation> list = stationsTree.get(Indices[i]);
          for (int j = 0; j < list.size(); j++) {
              RadioStation current = list.get(j);
              if (RadioService.theStation.id == current.id) {
                  keyLetter = Indices[i];
                  keyIndex = i;
                  stationIndex = j;
                  return;
              }
          }
      }

    }


    /**
     * Creates a fresh pair of hidden stars, each with a rotation animator that takes 9 seconds per
     * turn and repeats forever; a null interpolator makes ValueAnimator use linear timing, so the
     * spin is steady. grid must already be set by updateGrid.
     */
    void setStars() {

        starFirst = new ImageView(getActivity());
        starSecond = new ImageView(getActivity());

        animationFirst = ObjectAnimator.ofFloat(starFirst, "rotation", 0f, 360f);
        animationSecond = ObjectAnimator.ofFloat(starSecond, "rotation", 360f, 0f);

        starFirst.setImageDrawable( ContextCompat.getDrawable(getActivity(), R.drawable.star6));
        starSecond.setImageDrawable( ContextCompat.getDrawable(getActivity(), R.drawable.star6));
        starFirst.setVisibility(View.INVISIBLE);
        starSecond.setVisibility(View.INVISIBLE);

        animationFirst.setDuration(9000);
        animationSecond.setDuration(9000);

        animationFirst .setRepeatCount(ValueAnimator.INFINITE);
        animationSecond .setRepeatCount(ValueAnimator.INFINITE);

        animationFirst.setInterpolator(null);
        animationSecond.setInterpolator(null);

        animationFirst.start();
        animationSecond.start();

        grid.addView(starFirst);
        grid.addView(starSecond);

    }


    /**
     * Groups stations by the first character of sortName, filing any character Tools.isNumeric
     * accepts under "#"; sortName must be non-empty, since charAt(0) throws otherwise. Each group
     * keeps the order of the input list, which loadInetStations sorts by name.
     */
    TreeMap<String, ArrayList<RadioStation>> getStationsTree(ArrayList<RadioStation> list) {

        TreeMap<String, ArrayList<RadioStation>> tree = new TreeMap<>();

        // Locks on the list itself while iterating, so code that also synchronizes on it cannot
        // change it mid-loop.
        synchronized (list) {

            for (RadioStation station : list) {
                String marker = String.valueOf(station.sortName.charAt(0));
                marker = Tools.isNumeric(marker) ? "#" : marker;

                if (tree.get(marker) == null) {
                    tree.put(marker, new ArrayList<RadioStation>());
                }
                ArrayList<RadioStation> temp = tree.get(marker);
                temp.add(station);
                tree.put(marker, temp);
            }

        }

        return tree;

    }


    String[] getStationsTreeIndices(TreeMap<String, ArrayList<RadioStation>> tree) {
        // Keys come out in the TreeMap's ascending String order, where "#" sorts before letters;
        // that is the left-to-right order of the chart.
        return tree.keySet().toArray(new String[ tree.keySet().size() ]);
    }


    /**
     * Returns false, so touches passed here are never consumed and go on to the view's other
     * handling.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(final View touchedView, MotionEvent event) {
        return false;
    }



}
