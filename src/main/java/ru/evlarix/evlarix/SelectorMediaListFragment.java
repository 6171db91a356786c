/*
 * Shows a media selection screen with three bars: FM, internet and abroad. Each bar has a recent
 * button, a favourites button and a horizontal station list filled from RadioService's shared
 * recent and favourite lists. onCreateView inflates the layout, looks up views and attaches the
 * bar click listeners; onResume attaches the clock and star toggles, refreshes the count labels
 * and wires the genres entry, and an EventRadioOtherControl event reruns onResume. Tapping a bar
 * runs zoomImageFromThumb, which grows splash images from the bar's rectangle to the splash
 * container and then passes the chosen Media ordinal to the main activity. A result from the
 * genres activity fills RadioService's static search fields and shows SearchFragment.
 */
package ru.evlarix.evlarix;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.evlarix.evlarix.adapters.SelectorStationsBarAdapter;
import ru.evlarix.evlarix.data.Config;
import ru.evlarix.evlarix.data.Constants;
import ru.evlarix.evlarix.data.RadioStation;
import ru.evlarix.evlarix.events.EventRadioOtherControl;
import ru.evlarix.evlarix.fragments.AbroadGridFragment;
import ru.evlarix.evlarix.fragments.SearchFragment;

@RequiresApi(api = 21)
public class SelectorMediaListFragment extends Fragment {

    /**
     * Alpha for an inactive clock or star button. The toggles in onResume compare alpha to exactly
     * 1f to decide which button is active, so buttons may only ever hold 1f or this value.
     */
    private final float DIMMEDALPHA = 0.5f;
    /**
     * Root view inflated in onCreateView; updateFavRecent and onResume look up further views
     * through it, so they need onCreateView to have run first.
     */
    View fragmentView;
    LayoutInflater inflater;
    /**
     * Parent passed to onCreateView. zoomImageFromThumb switches on its id to pick the foreground
     * splash drawable.
     */
    ViewGroup container;
    LinearLayout fmContainer, inetContainer;
    RelativeLayout abroadContainer;
    /**
     * These two images belong to the main activity's layout, not this fragment's, and are looked
     * up through RadioApp.mainActivity.
     */
    ImageView foregroundImage, backgroundImage;

    RecyclerView fmScroll, inetScroll, abroadScroll;
    TextView fmEmptyMessage, inetEmptyMessage, abroadEmptyMessage;
    private ImageButton fmClock, fmStar, inetClock, abroadClock;
    ImageButton inetStar, abroadStar;
    TextView fmFavCountLabel, inetFavCountLabel, abroadFavCountLabel;
    TextView fmRecentCountLabel, inetRecentCountLabel, abroadRecentCountLabel;
    private LinearLayout fmButton, inetButton, abroadButton;
    private TextView genresList;
    /**
     * Zoom or reverse animation now running, or null. A new zoom or a tap on the splash background
     * cancels it first; the listeners clear it on end or cancel.
     */
    private Animator splashAnimator;

    /**
     * Keeps the inflater and container for later use. Registers with the default EventBus only
     * when not already registered, because a second register call for the same subscriber throws;
     * onDestroyView unregisters.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept in fields because the zoom code later reads the container's id.
        this.inflater = inflater;
        this.container = container;

        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        fragmentView = inflater.inflate(R.layout.frg_selector_media_list, container, false);

        fmContainer = (LinearLayout) fragmentView.findViewById(R.id.fmContainer);
        inetContainer = (LinearLayout) fragmentView.findViewById(R.id.inetContainer);
        abroadContainer = (RelativeLayout) fragmentView.findViewById(R.id.abroadContainer);
        // Found through the main activity, so that activity must already have its content view
        // with these ids when this fragment's view is created.
        foregroundImage = (ImageView) RadioApp.mainActivity.findViewById(R.id.foregroundImage);
        backgroundImage = (ImageView) RadioApp.mainActivity.findViewById(R.id.backgroundImage);

        fmScroll = (RecyclerView) fragmentView.findViewById(R.id.fmScroll);
        inetScroll = (RecyclerView) fragmentView.findViewById(R.id.inetScroll);
        abroadScroll = (RecyclerView) fragmentView.findViewById(R.id.abroadScroll);
        fmEmptyMessage = (TextView) fragmentView.findViewById(R.id.fmEmptyMessage);
        inetEmptyMessage = (TextView) fragmentView.findViewById(R.id.inetEmptyMessage);
        abroadEmptyMessage = (TextView) fragmentView.findViewById(R.id.abroadEmptyMessage);

        fmClock = (ImageButton) fragmentView.findViewById(R.id.fmClock);
        fmStar = (ImageButton) fragmentView.findViewById(R.id.fmStar);
        inetClock = (ImageButton) fragmentView.findViewById(R.id.inetClock);
        inetStar = (ImageButton) fragmentView.findViewById(R.id.inetStar);
        abroadClock = (ImageButton) fragmentView.findViewById(R.id.abroadClock);
        abroadStar = (ImageButton) fragmentView.findViewById(R.id.abroadStar);

        // Both splash images are placed at y = 100 and asked to lay out again before any zoom
        // moves them.
        foregroundImage.setY(100);
        foregroundImage.forceLayout();
        backgroundImage.setY(100);
        backgroundImage.forceLayout();

        RelativeLayout inetBar = (RelativeLayout) fragmentView.findViewById(R.id.inetBar);
        inetButton = (LinearLayout) fragmentView.findViewById(R.id.inetButton);
        // The bar and its button share one listener, so tapping either starts the same zoom. The
        // abroad button's listener is replaced again in onResume.
        inetBar.setOnClickListener(inetBarClickListener);
        inetButton.setOnClickListener(inetBarClickListener);

        RelativeLayout abroadBar = (RelativeLayout) fragmentView.findViewById(R.id.abroadBar);
        abroadButton = (LinearLayout) fragmentView.findViewById(R.id.abroadButton);
        abroadBar.setOnClickListener(abroadBarClickListener);
        abroadButton.setOnClickListener(abroadBarClickListener);

        RelativeLayout fmBar = (RelativeLayout) fragmentView.findViewById(R.id.fmBar);
        fmButton = (LinearLayout) fragmentView.findViewById(R.id.fmButton);
        fmBar.setOnClickListener(fmBarClickListener);
        fmButton.setOnClickListener(fmBarClickListener);

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each section has a clock (recent) and a star (favourites) button. Tapping the active one
        // (alpha 1f) dims it and hides the list and empty message. Tapping a dimmed one makes it
        // active, dims its sibling, and fills the list through showStationsBar with the recent or
        // favourite stations that filterStations keeps for that section.
        fmClock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fmClock.getAlpha() == 1f) {
                    fmClock.setAlpha(DIMMEDALPHA);
                    fmScroll.setVisibility(View.INVISIBLE);
                    fmEmptyMessage.setVisibility(View.INVISIBLE);
                } else {
                    fmClock.setAlpha(1f);
                    fmStar.setAlpha(DIMMEDALPHA);
                    fmScroll.setVisibility(View.VISIBLE);
                    // The list is rebuilt from RadioService.recentStations at every tap, so it
                    // shows the list's contents at that moment.
                    showStationsBar(fmScroll, filterStations(RadioService.recentStations, Media.FM), fmEmptyMessage);
                }
            }
        });

        fmStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fmStar.getAlpha() == 1f) {
                    fmStar.setAlpha(DIMMEDALPHA);
                    fmScroll.setVisibility(View.INVISIBLE);
                    fmEmptyMessage.setVisibility(View.INVISIBLE);
                } else {
                    fmStar.setAlpha(1f);
                    fmClock.setAlpha(DIMMEDALPHA);
                    fmScroll.setVisibility(View.VISIBLE);
                    showStationsBar(fmScroll, filterStations(RadioService.favStations, Media.FM), fmEmptyMessage);
                }
            }
        });

        inetClock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (inetClock.getAlpha() == 1f) {
                    inetClock.setAlpha(DIMMEDALPHA);
                    inetScroll.setVisibility(View.INVISIBLE);
                    inetEmptyMessage.setVisibility(View.INVISIBLE);
                } else {
                    inetClock.setAlpha(1f);
                    inetStar.setAlpha(DIMMEDALPHA);
                    inetScroll.setVisibility(View.VISIBLE);
                    showStationsBar(inetScroll, filterStations(RadioService.recentStations, Media.Inet), inetEmptyMessage);
                }
            }
        });

        inetStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (inetStar.getAlpha() == 1f) {
                    inetStar.setAlpha(DIMMEDALPHA);
                    inetScroll.setVisibility(View.INVISIBLE);
                    inetEmptyMessage.setVisibility(View.INVISIBLE);
                } else {
                    inetStar.setAlpha(1f);
                    inetClock.setAlpha(DIMMEDALPHA);
                    inetScroll.setVisibility(View.VISIBLE);
                    showStationsBar(inetScroll, filterStations(RadioService.favStations, Media.Inet), inetEmptyMessage);
                }
            }
        });

        abroadClock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (abroadClock.getAlpha() == 1f) {
                    abroadClock.setAlpha(DIMMEDALPHA);
                    abroadScroll.setVisibility(View.INVISIBLE);
                    abroadEmptyMessage.setVisibility(View.INVISIBLE);
                } else {
                    abroadClock.setAlpha(1f);
                    abroadStar.setAlpha(DIMMEDALPHA);
                    abroadScroll.setVisibility(View.VISIBLE);
                    showStationsBar(abroadScroll, filterStations(RadioService.recentStations, Media.Abroad), abroadEmptyMessage);
                }
            }
        });

        abroadStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (abroadStar.getAlpha() == 1f) {
                    abroadStar.setAlpha(DIMMEDALPHA);
                    abroadScroll.setVisibility(View.INVISIBLE);
                    abroadEmptyMessage.setVisibility(View.INVISIBLE);
                } else {
                    abroadStar.setAlpha(1f);
                    abroadClock.setAlpha(DIMMEDALPHA);
                    abroadScroll.setVisibility(View.VISIBLE);
                    showStationsBar(abroadScroll, filterStations(RadioService.favStations, Media.Abroad), abroadEmptyMessage);
                }
            }
        });

        // Rerun on every resume, so the badges follow changes made while this screen was hidden.
        updateFavRecent();

        genresList = (TextView) fragmentView.findViewById(R.id.genresList);
        genresList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns through onActivityResult with request code RC_SELECT_SEARCH, which
                // starts the genre search.
                startActivityForResult(new Intent(RadioApp.mainActivity, SelectorGenresActivity.class), Constants.RC_SELECT_SEARCH);
            }
        });

        RelativeLayout genresBar = (RelativeLayout) fragmentView.findViewById(R.id.genresBar);
        genresBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same target and request code as the genre list text, so both entry points share
                // the same result handling.
                startActivityForResult(new Intent(RadioApp.mainActivity, SelectorGenresActivity.class), Constants.RC_SELECT_SEARCH);
            }
        });

        // Replaces the zoom listener that onCreateView set on this button. After the first resume,
        // tapping the button shows AbroadGridFragment directly, while the abroad bar itself still
        // zooms.
        abroadButton = (LinearLayout) fragmentView.findViewById(R.id.abroadButton);
        abroadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioApp.mainActivity.displayFragment(new AbroadGridFragment(), R.string.title_listen_radios, true);
            }
        });
    }

    /**
     * With the default EventBus thread mode this runs on the posting thread. It reruns the whole
     * onResume body, including super.onResume, which reattaches every listener and refreshes the
     * counts.
     */
    @Subscribe
    public void onEvent(EventRadioOtherControl event) {
        onResume();
    }

    /**
     * For each section, counts the favourite and recent stations that filterStations keeps, and
     * writes the count to its label, or an empty string when the count is zero. For example, three
     * favourite FM stations show "3", and none shows a blank badge. The labels are looked up again
     * on every call, so fragmentView must be set.
     */
    public void updateFavRecent() {
        int count;

        count = filterStations(RadioService.favStations, Media.FM).size();
        fmFavCountLabel = (TextView) fragmentView.findViewById(R.id.fmFavCountLabel);
        fmFavCountLabel.setText(count > 0 ? "" + count : "");
        count = filterStations(RadioService.favStations, Media.Inet).size();
        inetFavCountLabel = (TextView) fragmentView.findViewById(R.id.inetFavCountLabel);
        inetFavCountLabel.setText(count > 0 ? "" + count : "");
        count = filterStations(RadioService.favStations, Media.Abroad).size();
        abroadFavCountLabel = (TextView) fragmentView.findViewById(R.id.abroadFavCountLabel);
        abroadFavCountLabel.setText(count > 0 ? "" + count : "");
        count = filterStations(RadioService.recentStations, Media.FM).size();
        fmRecentCountLabel = (TextView) fragmentView.findViewById(R.id.fmRecentCountLabel);
        fmRecentCountLabel.setText(count > 0 ? "" + count : "");
        count = filterStations(RadioService.recentStations, Media.Inet).size();
        inetRecentCountLabel = (TextView) fragmentView.findViewById(R.id.inetRecentCountLabel);
        inetRecentCountLabel.setText(count > 0 ? "" + count : "");
        count = filterStations(RadioService.recentStations, Media.Abroad).size();
        abroadRecentCountLabel = (TextView) fragmentView.findViewById(R.id.abroadRecentCountLabel);
        abroadRecentCountLabel.setText(count > 0 ? "" + count : "");
    }

    /**
     * Grows the full-screen splash images from the rectangle of the tapped section to the splash
     * container. When the animation ends without being cancelled, it passes the section's Media
     * ordinal to the main activity.
     */
    private void zoomImageFromThumb(final View thumbView) {

        // Duration is the platform's short animation time, used for both the zoom and the reverse
        // animation.
        int mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // If there's an animation in progress, cancel it
        // immediately and proceed with this one.
        if (splashAnimator != null) {
            splashAnimator.cancel();
        }

        // This local hides the backgroundImage field: the zoom animates the full-size background
        // view, while foregroundImage is still the field.
        final ImageView backgroundImage = (ImageView) RadioApp.mainActivity.findViewById(R.id.backgroundImageFull);
        backgroundImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), Config.resBackground));

        // The ids tested here are those of the container view given to onCreateView. If none
        // matches, the foreground keeps the drawable the bar listener set just before this call.
        switch (container.getId()) {
            case R.id.abroadContainer:
                foregroundImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), Config.isThemeDark() ? R.drawable.splash_abroad_grid_dark : R.drawable.splash_abroad_grid_light));
                break;
            case R.id.fmContainer:
                foregroundImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), Config.isThemeDark() ? R.drawable.splash_fm_grid_dark : R.drawable.splash_fm_grid_light));
                break;
            case R.id.inetContainer:
                foregroundImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), Config.isThemeDark() ? R.drawable.splash_inet_grid_dark : R.drawable.splash_inet_grid_light));
                break;
        }

        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        // The start bounds are the global visible rectangle of the thumbnail
        thumbView.getGlobalVisibleRect(startBounds);

        // The final bounds are the global visible rectangle of the container view.
        RadioApp.mainActivity.findViewById(R.id.splashContainer)
                .getGlobalVisibleRect(finalBounds, globalOffset);
        // Both rectangles are shifted into the splash container's coordinates. For example, with
        // the container at global y 80, a section whose global top is 400 starts at top 320.
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        // Adjust the start bounds to the aspect ratio of the final bounds, if needed.
        float startScale;
        float zoomScale;

        // startScale is the section's height over the container's height, so a 200 px section
        // zooming into a 1600 px container starts at scale 0.125 and grows to 1.
        float finalRatio = (float) finalBounds.width() / finalBounds.height();
        float startRatio = (float) startBounds.width() / startBounds.height();

        if (finalRatio > startRatio) {
            startScale = (float) startBounds.height() / finalBounds.height();
        } else {
            // Extend start bounds vertically
            startScale = (float) startBounds.height() / finalBounds.height();

            zoomScale = (float) startBounds.height() / finalBounds.height();
            float zoomHeight = zoomScale * finalBounds.height();
            float deltaZHeight = (zoomHeight - startBounds.height()) / 2;
            startBounds.top -= deltaZHeight;
            startBounds.bottom += deltaZHeight;
        }

        // This is to pass to the AnimatorSet later
        final float startScaleFinal = startScale;

        // Animate the four positioning/sizing properties in parallel,
        // back to their original values.
        backgroundImage.setVisibility(View.VISIBLE);
        // Made visible before the animation starts so the first frame is drawn. The end listener
        // hides them again.
        foregroundImage.setVisibility(View.VISIBLE);

        // A pivot at the top-left corner makes SCALE_Y grow the images downward from their Y
        // position, so Y plus scale line up with the section's top edge.
        backgroundImage.setPivotX(0);
        backgroundImage.setPivotY(0);
        foregroundImage.setPivotX(0);
        foregroundImage.setPivotY(0);
        AnimatorSet set = new AnimatorSet();
        set
                .play(ObjectAnimator.ofFloat(backgroundImage, View.Y, startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(backgroundImage, View.SCALE_Y, startScaleFinal, 1f))
                .with(ObjectAnimator.ofFloat(foregroundImage, View.Y, startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(foregroundImage, View.SCALE_Y, startScaleFinal, 1f));

        // The four animators in the set share this duration and decelerating interpolator.
        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            // Android calls onAnimationCancel before onAnimationEnd, so this flag is already set
            // when the end callback runs after a cancel.
            private boolean cancelled;

            @Override
            public void onAnimationEnd(Animator animation) {
                splashAnimator = null;

                // A cancelled zoom (another bar or the background tapped) also ends here, and
                // selects no media type.
                switch (cancelled ? View.NO_ID : thumbView.getId()) {
                    case R.id.abroadContainer:
                        RadioApp.mainActivity.selectMediaType(Media.Abroad.ordinal());
                        break;
                    case R.id.fmContainer:
                        RadioApp.mainActivity.selectMediaType(Media.FM.ordinal());
                        break;
                    case R.id.inetContainer:
                        RadioApp.mainActivity.selectMediaType(Media.Inet.ordinal());
                        break;
                }

                // hide the splash images after a short delay
                final Handler handler = new Handler();
                // Posted 100 ms later on the looper of the thread running this callback, so the
                // media selection can proceed before the splash disappears.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backgroundImage.setVisibility(View.INVISIBLE);
                        foregroundImage.setVisibility(View.INVISIBLE);
                    }
                }, 100);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Cleared here too, so a later zoom does not try to cancel an animator that has
                // already stopped.
                cancelled = true;
                splashAnimator = null;
            }
        });
        set.start();
        // Stored after start so the next zoom or a background tap can cancel this one.
        splashAnimator = set;

        // A tap on the splash background replaces the zoom with a reverse animation of the
        // background only. Its Y and scale return to the section's rectangle, and it is then set
        // to GONE. The foreground image is not moved.
        backgroundImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (splashAnimator != null) {
                    splashAnimator.cancel();
                }
                // ObjectAnimator.ofFloat with one value animates from the view's current value, so
                // the reverse starts wherever the cancelled zoom stopped.
                AnimatorSet set = new AnimatorSet();
                set
                        .play(ObjectAnimator.ofFloat(backgroundImage, View.Y, startBounds.top))
                        .with(ObjectAnimator.ofFloat(backgroundImage, View.SCALE_Y, startScaleFinal));
                set.setDuration(mShortAnimationDuration);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        backgroundImage.setVisibility(View.GONE);
                        splashAnimator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        backgroundImage.setVisibility(View.GONE);
                        splashAnimator = null;
                    }
                });
                set.start();
                splashAnimator = set;
            }
        });
    }

    /**
     * Each bar listener sets the theme-matched foreground drawable and zooms from its own
     * section's container, which later decides the media type chosen at the end of the animation.
     */
    View.OnClickListener abroadBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            foregroundImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), Config.isThemeDark() ? R.drawable.splash_abroad_grid_dark : R.drawable.splash_abroad_grid_light));
            zoomImageFromThumb(abroadContainer);
        }
    };

    View.OnClickListener inetBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            foregroundImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), Config.isThemeDark() ? R.drawable.splash_inet_grid_dark : R.drawable.splash_inet_grid_light));
            zoomImageFromThumb(inetContainer);
        }
    };

    View.OnClickListener fmBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            foregroundImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), Config.isThemeDark() ? R.drawable.splash_fm_grid_dark : R.drawable.splash_fm_grid_light));
            zoomImageFromThumb(fmContainer);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the isRegistered check in onCreateView, so a recreated view registers again
        // without a duplicate registration.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the genre request is handled, and only when data came back. resultCode is not
        // checked.
        if (requestCode == Constants.RC_SELECT_SEARCH) {
            if (data != null) {

                RadioService.startSearch = true;
                // The search is set up through RadioService's static fields: every city, and the
                // genre from the extra, or -1 when the extra is absent. SearchFragment is then
                // shown with the media type set to search.
                RadioService.searchCity = Constants.ALL_STATIONS;

                RadioService.searchGenre = data.getIntExtra("SelectedGenre", -1);

                RadioApp.currentMediaType = Constants.MEDIA_SEARCH;

                SearchFragment fragment = new SearchFragment();
                RadioApp.mainActivity.displayFragment(fragment);
            }
        }
    }

    void showStationsBar(RecyclerView stationsScroll, ArrayList<RadioStation> stations, TextView emptyMessage) {
        // A new horizontal layout manager and adapter are created on every call, replacing
        // whatever the list held before.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

        // With no stations, a fixed message is shown in place of the list, and the list is hidden
        // so old entries are not left on screen.
        if (stations.size() == 0) {
            emptyMessage.setText("Пока нет станций");
            emptyMessage.setVisibility(View.VISIBLE);
            stationsScroll.setVisibility(View.INVISIBLE);
        } else {
            emptyMessage.setVisibility(View.INVISIBLE);
            stationsScroll.setVisibility(View.VISIBLE);
            stationsScroll.setLayoutManager(layoutManager);

            SelectorStationsBarAdapter stationsAdapter = new SelectorStationsBarAdapter(stations);
            stationsScroll.setAdapter(stationsAdapter);
            stationsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns a new list; the input is not changed. A station with a frequency is FM, and a
     * station with a country is Abroad, so a station with both appears in both. Internet keeps
     * only stations with neither. Each match is added as a new RadioStation built from the
     * original.
     */
    ArrayList<RadioStation> filterStations(ArrayList<RadioStation> stations, Media media) {
        ArrayList<RadioStation> filteredStations = new ArrayList<>();
        for (RadioStation rs : stations) {
            switch (media) {
                case FM: {
                    if (rs.freq != 0)
                        filteredStations.add(new RadioStation(rs));
                    break;
                }
                case Inet: {
                    if ((rs.freq == 0) && (rs.country == 0))
                        filteredStations.add(new RadioStation(rs));
                    break;
                }
                case Abroad: {
                    if (rs.country != 0)
                        filteredStations.add(new RadioStation(rs));
                    break;
                }
            }
        }
        return filteredStations;
    }

    /**
     * The ordinals (FM 0, Inet 1, Abroad 2) are passed to selectMediaType, so reordering these
     * constants changes the values the main activity receives.
     */
    enum Media {
        FM,
        Inet,
        Abroad
    }
}
