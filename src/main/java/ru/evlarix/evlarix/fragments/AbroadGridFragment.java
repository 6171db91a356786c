/*
 * Shows foreign radio stations on a zoomable world map with one marker per country key in
 * Abroad.keys, a horizontal row of flags, a list of the selected country's stations and a panel
 * for the playing station. onCreateView wires the views and, when online, starts a download whose
 * callback fills Abroad.lists per country, builds the markers and flag row, nudges the map scale
 * so onMatrixChanged places the markers, and then calls updateView. updateView finds the playing
 * station's country and position, opens that country and shows an animated indicator at its
 * marker. Playback events from EventBus keep the panel and indicator in step.
 */
package ru.evlarix.evlarix.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import com.cunoraz.gifview.library.GifView;
import com.github.chrisbanes.photoview.OnMatrixChangedListener;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.OnSingleFlingListener;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.evlarix.evlarix.MainActivity;
import ru.evlarix.evlarix.R;
import ru.evlarix.evlarix.RadioApp;
import ru.evlarix.evlarix.RadioService;
import ru.evlarix.evlarix.adapters.AbroadGridFlagsListAdapter;
import ru.evlarix.evlarix.adapters.AbroadGridStationsListAdapter;
import ru.evlarix.evlarix.data.Abroad;
import ru.evlarix.evlarix.data.Config;
import ru.evlarix.evlarix.data.Constants;
import ru.evlarix.evlarix.data.RadioStation;
import ru.evlarix.evlarix.events.EventLike;
import ru.evlarix.evlarix.events.EventRadioOtherControl;
import ru.evlarix.evlarix.io.HttpHelper;
import ru.evlarix.evlarix.io.JSONHelper;
import ru.evlarix.evlarix.tools.Tools;

/**
 * Lollipop is required because setBackground and TextClock are used without version checks.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class AbroadGridFragment extends Fragment implements AbroadGridFlagsClickListener {

  /**
   * Country key of the playing station, or -1 when none is found; static, so shared by every
   * instance, and also reused by selectCountry as the currently opened country.
   */
  public static int stationKey = -1;
  /**
   * Index of the playing station inside its country's name-sorted list, or -1.
   */
  public static int stationItem = -1;
  GifView gifView;
  View fragmentView;
  RelativeLayout abroadGridStationsListContainer;
  RecyclerView abroadGridFlagsList;
  RecyclerView abroadGridStationsList;
  RadioApp app;
  private MainActivity mainActivity;
  ArrayList<RadioStation> stationsList;
  AbroadGridFlagsListAdapter flagsAdapter;
  AbroadGridStationsListAdapter stationsAdapter;
  ImageButton likeStarButton;
  TextView currentStation;
  TextView currentCountry;
  TextView currentGenre;
  RelativeLayout mapContainer;
  private PhotoView photoView;
  /**
   * Upper zoom limit handed to PhotoView.
   */
  final int MAX_SCALE = 3;
  /**
   * One marker view per country key, in Abroad.keys order; the tag of each holds its key.
   */
  ArrayList<ImageView> markers = new ArrayList<>();
  /**
   * Whether the animated indicator should follow the map; onMatrixChanged passes it on to
   * setAnimatedIndicator.
   */
  boolean showGif = false;
  /**
   * Map pixels per source-image pixel from the last matrix change; 0 until the first one.
   */
  float rectScale;
  /**
   * Top edge of the displayed map rect from the last matrix change.
   */
  float rectTop;
  /**
   * Left edge of the displayed map rect from the last matrix change.
   */
  float rectLeft;
  /**
   * Used only as a progress spinner while stations load; pulling is disabled in onCreateView.
   */
  private SwipeRefreshLayout swipeContainer;

  /**
   * Linear search over every country list in Abroad.keys order for the station whose id equals the
   * playing one; the first match sets both statics and stops the search.
   */
  void getActiveStationCoords() {
    // Both values are reset first so a stale position never survives when nothing matches.
    stationKey = -1;
    stationItem = -1;
    if (RadioService.theStation == null) return;
    for (int key = 0; key < Abroad.keys.size(); key++) {
      // Every key has a list from the start (Abroad.lists), empty until loadCountriesStations
      // fills it.
      ArrayList<RadioStation> list = Abroad.lists.get(Abroad.keys.get(key));
      for (int station = 0; station < list.size(); station++) {
        if (RadioService.theStation.id == list.get(station).id) {
          stationKey = Abroad.keys.get(key);
          stationItem = station;
          return;
        }
      }
    }
  }

  /**
   * Rebuilds the panel from RadioService.theStation: opens the playing station's country, scrolls
   * both lists to it and shows or hides the indicator by its state.
   */
  void updateView() {
    showGif = false;
    gifView.pause();
    getActiveStationCoords();
    if (stationKey >= 0) {
      Log.d("---", "playing");
      // stationKey already equals the key here, so selectCountry toggles the list container; the
      // next line forces it visible again.
      selectCountry(stationKey);
      abroadGridStationsListContainer.setVisibility(View.VISIBLE);
      abroadGridFlagsList.scrollToPosition(Abroad.getIndex(stationKey));
      abroadGridStationsList.scrollToPosition(stationItem);
      currentStation.setText(RadioService.theStation.name);
      Tools.showLikeState(app, likeStarButton);
      currentStation.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          app.openStationActivity(RadioService.theStation, Abroad.lists.get(RadioService.theStation.country));
        }
      });
      if (RadioService.theStation.state == RadioStation.State.PLAY) {
        showGif = true;
        // Uses the rect values cached by the last matrix change, since no new one is available
        // here.
        setAnimatedIndicator(true, rectScale, rectTop, rectLeft);
        gifView.play();
      } else {
        setAnimatedIndicator(false, rectScale, rectTop, rectLeft);
        gifView.pause();
      }
      if (RadioService.theStation != null) {
        currentCountry.setText(Abroad.names.get(RadioService.theStation.country));
        currentCountry.setVisibility(View.VISIBLE);
        currentStation.setText(RadioService.theStation.name);
        Tools.showLikeState(app, likeStarButton);
        currentStation.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            app.openStationActivity(RadioService.theStation, Abroad.lists.get(RadioService.theStation.country));
          }
        });
        ((TextClock) fragmentView.findViewById(R.id.textClock)).
                setTimeZone(RadioService.theStation.tz.replace("UTC", "GMT"));
        fragmentView.findViewById(R.id.textClock).setVisibility(View.VISIBLE);
      }
    } else {
      // When the playing station is in no country list, or nothing plays, the notification is
      // cancelled and playback stopped.
      RadioApp.getInstance().cancelNotification();
      app.stopRadio();
    }

    // The tag on each button picks the action in runRandomStation: "0" toggles the current
    // station, any other tag plays a random one.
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
  }

  /**
   * For tag "0" with a current station, PLAY or BUFF stops it and any other state starts it, then
   * returns without updateView; otherwise a random station is played and the panel rebuilt.
   */
  void runRandomStation(String type) {
    Random rnd = new Random();
    if (type.equals("0") && RadioService.theStation != null) {
      if (RadioService.theStation.state == RadioStation.State.PLAY || RadioService.theStation.state == RadioStation.State.BUFF) {
        app.stopRadio();
      } else {
        app.playRadio(RadioService.theStation);
      }
      return;
    } else {
      // stationsList is null until the download has finished, and empty when it brought no
      // stations; then nothing is picked.
      if (stationsList == null || stationsList.isEmpty()) return;
      app.stopRadio();
      // The pick is from the whole parsed list, including stations whose country has no key and so
      // no marker.
      int n = rnd.nextInt(stationsList.size());
      app.playRadio(stationsList.get(n));
    }
    updateView();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Records that the abroad grid is the active screen before the theme is applied.
    RadioApp.currentMediaType = Constants.MEDIA_ABROAD;
    RadioApp.currentAbroadType = Constants.ABROAD_TYPE_GRID;
    // Colours and icons come from Config, so they are reapplied on every resume to follow a
    // changed theme.
    fragmentView.findViewById(R.id.containerAbroadGrid).setBackground(ContextCompat.getDrawable(getActivity(), Config.resBackground));
    fragmentView.findViewById(R.id.divider_1).setBackgroundColor(ContextCompat.getColor(getActivity(), Config.resColor));
    ((ImageView) fragmentView.findViewById(R.id.viewTypeSelector)).setImageDrawable(ContextCompat.getDrawable(getActivity(), Config.iconGrid[Config.activeIndex]));
    currentCountry.setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));
    currentStation.setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));
    currentGenre.setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));
    ((TextClock) fragmentView.findViewById(R.id.textClock)).setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));
    mainActivity.setToolbarTitle(R.string.title_listen_radios, true);
    mainActivity.settingsButton.setVisibility(View.VISIBLE);
    // Also runs once from onCreateView, before any download has finished.
    updateView();
  }

  @Override
  public void onDestroyView() {
    // Pairs with the registration in onCreateView; without it events would reach a destroyed view.
    EventBus.getDefault().unregister(this);
    super.onDestroyView();
  }

  /**
   * Finds and wires the views, sets up the map, starts the download and applies the theme by
   * calling onResume directly.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    app = RadioApp.getInstance();
    fragmentView = inflater.inflate(R.layout.frg_abroad_grid, container, false);
    mainActivity = (MainActivity) getActivity();

    currentStation = (TextView) fragmentView.findViewById(R.id.currentStation);
    currentGenre = (TextView) fragmentView.findViewById(R.id.currentGenre);
    currentCountry = (TextView) fragmentView.findViewById(R.id.currentCountry);
    likeStarButton = (ImageButton) fragmentView.findViewById(R.id.likeStarButton);
    likeStarButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // The star acts on the app's current station and flips its favourite flag, posting LIKE or
        // DISLIKE so other screens can update.
        RadioStation currentStation = app.getCurrentStation();
        // The white star is set first; it stays when there is no current station.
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

    // Guarded because EventBus throws when the same subscriber registers twice.
    if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    ((TextClock) fragmentView.findViewById(R.id.textClock)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/crystal.ttf"));

    gifView = (GifView) fragmentView.findViewById(R.id.animated_indicator);

    swipeContainer = (SwipeRefreshLayout) fragmentView.findViewById(R.id.swipeAbroadGrid);
    swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // Pull-to-refresh does nothing; the spinner is just cleared.
        swipeContainer.setRefreshing(false);
      }
    });
    swipeContainer.setColorSchemeResources(R.color.colorAccent);
    swipeContainer.setEnabled(false);

    // Leaves the grid for the main selector screen.
    fragmentView.findViewById(R.id.viewTypeSelector).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        RadioApp.currentMediaType = Constants.MEDIA_MAIN_SELECTOR;
        mainActivity.refreshMainView();
      }
    });

    mapContainer = (RelativeLayout) fragmentView.findViewById(R.id.map_container);
    photoView = (PhotoView) fragmentView.findViewById(R.id.map_view);
    Drawable flagsMap = ContextCompat.getDrawable(getActivity(), R.drawable.world_map);
    photoView.setImageDrawable(flagsMap);
    photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    photoView.setMaximumScale(MAX_SCALE);
    // Markers and the indicator are placed from the map's matrix, so every zoom or pan repositions
    // them.
    photoView.setOnMatrixChangeListener(new MatrixChangeListener());
    photoView.setOnPhotoTapListener(new PhotoTapListener());
    photoView.setOnSingleFlingListener(new SingleFlingListener());

    abroadGridStationsListContainer = (RelativeLayout) fragmentView.findViewById(R.id.abroad_grid_stations_list_container);
    abroadGridStationsList = (RecyclerView) fragmentView.findViewById(R.id.abroad_grid_stations_list);
    abroadGridFlagsList = (RecyclerView) fragmentView.findViewById(R.id.abroad_grid_flags_list);

    // A failed or absent connection leaves the country lists as they were and builds no markers.
    startTask();
    onResume();
    return fragmentView;

  }

  /**
   * Downloads all stations over HTTP; the OkHttp callback parses off the main thread and then
   * rebuilds Abroad.lists, markers and view on the UI thread. The back button stays disabled from
   * the request until success or failure.
   */
  public void loadCountriesStations() {

    swipeContainer.setRefreshing(true);

    Callback onGetStations = new Callback() {
      @Override
      public void onFailure(@NonNull Call call, IOException e) {
        e.printStackTrace();
        // The fragment may already be detached when the reply arrives; then nothing is touched.
        if (getActivity() != null) {
          getActivity().runOnUiThread(new Runnable() {
            public void run() {
              swipeContainer.setRefreshing(false);
              Log.d("---", "failed");
              mainActivity.backButtonEnabled = true;
            }
          });
        }
      }

      @Override
      public void onResponse(@NonNull Call call, Response response) throws IOException {
        // Parsing runs on the callback thread; only UI work is posted to runOnUiThread.
        stationsList = JSONHelper.jsonParseCountriesStations(response.body().string(), app);
        if (getActivity() != null) {
          getActivity().runOnUiThread(new Runnable() {
            public void run() {
              swipeContainer.setRefreshing(false);
              // Every key first gets a fresh empty list, so stations from an earlier load do not
              // pile up.
              for (int i = 0; i < Abroad.keys.size(); i++) {
                Abroad.lists.put(Abroad.keys.get(i), new ArrayList<RadioStation>());
              }
              for (int i = 0; i < stationsList.size(); i++) {
                // Stations whose country is not a known key are dropped from the per-country
                // lists.
                if (Abroad.keys.contains(stationsList.get(i).country)) {
                  ArrayList<RadioStation> list = new ArrayList<>(Abroad.lists.get(stationsList.get(i).country));
                  list.add(stationsList.get(i));
                  Abroad.lists.put(stationsList.get(i).country, list);
                }
              }
              for (int i = 0; i < Abroad.keys.size(); i++) {
                ArrayList<RadioStation> list = Abroad.lists.get(Abroad.keys.get(i));
                // Each country list is sorted by name ignoring case, which fixes the indexes
                // stationItem refers to.
                Collections.sort(list, new Comparator<RadioStation>() {
                  public int compare(RadioStation obj1, RadioStation obj2) {
                    return obj1.name.compareToIgnoreCase(obj2.name);
                  }
                });
                Abroad.lists.put(Abroad.keys.get(i), list);
              }
              ArrayList<RadioStation> list = new ArrayList<>();
              // The Russia key gets a one-item list holding a placeholder station with id -1.
              list.add(new RadioStation(-1, -1, "", "Перейти на FM", "", "", -1.0f, "", new int[]{}));
              Abroad.lists.put(Abroad.RUSSIA_CODE, list);
              getMapFlagsView();
              // A scale change makes PhotoView report a new matrix, so onMatrixChanged moves the
              // new markers from their off-screen start onto the map.
              photoView.setScale(1.000001f);
              updateView();

              mainActivity.backButtonEnabled = true;
            }
          });
        }
      }
    };

    mainActivity.backButtonEnabled = false;
    HttpHelper.getCountriesStations(onGetStations);
  }

  /**
   * Without a connection only a toast is shown, and the spinner and back button are left as they
   * are.
   */
  private void startTask() {

    if (Tools.hasConnection(getActivity())) {
      try {
        mainActivity.backButtonEnabled = false;
        loadCountriesStations();
      } catch (final Exception e) {
        Log.d("---", e.getLocalizedMessage());
      }
    } else {
      Toast.makeText(getActivity(), R.string.error_nointernet, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Creates one semi-transparent marker per country key, its drawable looked up by the name
   * "marker_" plus the key, then sets up the flag row and the indicator's first size and image.
   */
  void getMapFlagsView() {
    for (int i = 0; i < Abroad.keys.size(); i++) {
      final int k = Abroad.keys.get(i);
      ImageView img = new ImageView(getActivity());
      int id = getResources().getIdentifier("marker_" + String.valueOf(k), "drawable", getActivity().getPackageName());
      img.setImageDrawable(ContextCompat.getDrawable(getActivity(), id));
      img.setTag(k);
      // Markers start off-screen at -500 until the first matrix change places them.
      img.setX(-500);
      img.setY(-500);
      img.setAlpha(0.7f);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) Abroad.markerWidth, (int) Abroad.markerHeight); //Абсолютные размеры
      img.setLayoutParams(params);
      img.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // A marker tap scrolls the flag row to that country and opens it like a flag tap.
          abroadGridFlagsList.scrollToPosition(Abroad.getIndex((int) view.getTag()));
          selectCountry((int) view.getTag());
        }
      });
      mapContainer.addView(img);
      markers.add(img);
    }

    flagsAdapter = new AbroadGridFlagsListAdapter(getActivity(), this);
    abroadGridFlagsList.setAdapter(flagsAdapter);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
    abroadGridFlagsList.setLayoutManager(linearLayoutManager);

    gifView.setGifResource(R.drawable.animated_left);
    gifView.setX(200);
    gifView.setY(200);
    // The indicator is fixed at 50 by 50 px.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(50, 50);
    gifView.setLayoutParams(params);
  }

  /**
   * Highlights country k's marker at full opacity and brings it to the front, shows k's name and a
   * fresh stations adapter for its list.
   */
  void selectCountry(final int k) {
    if (flagsAdapter != null) flagsAdapter.notifyDataSetChanged();
    for (final ImageView img: markers) {
      if ((int) img.getTag() == k) {
        img.setAlpha(1f);
        // Posted so bringToFront runs after the current layout pass.
        img.post(new Runnable() {
            public void run() {
                img.bringToFront();
            }
        });
      } else {
        img.setAlpha(0.7f);
      }
    }

    ((TextView) fragmentView.findViewById(R.id.bottom_country_label)).setText(Abroad.names.get(k));
    ArrayList<RadioStation> list = Abroad.lists.get(k);
    stationsAdapter = new AbroadGridStationsListAdapter(getActivity(), list);
    abroadGridStationsList.setAdapter(stationsAdapter);
    stationsAdapter.notifyDataSetChanged();
    // The scroll hint shows only when the list has more than three stations.
    if (stationsAdapter.getItemCount() > 3) {
      fragmentView.findViewById(R.id.scroll_marker).setVisibility(View.VISIBLE);
    } else {
      fragmentView.findViewById(R.id.scroll_marker).setVisibility(View.INVISIBLE);
    }

    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
    abroadGridStationsList.setLayoutManager(linearLayoutManager);
    // Choosing the open country again toggles its list, e.g. a second tap on the same flag hides
    // it; a new country replaces stationKey and is always shown.
    if (stationKey==k) {
      if (abroadGridStationsListContainer.getVisibility() == View.INVISIBLE) {
        abroadGridStationsListContainer.setVisibility(View.VISIBLE);
      } else {
        abroadGridStationsListContainer.setVisibility(View.INVISIBLE);
      }
    } else {
      stationKey = k;
      abroadGridStationsListContainer.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Stores the chosen abroad layout and lets MainActivity switch to it.
   */
  public void selectAbroadView(int abroadType) {
    RadioApp.currentAbroadType = abroadType;
    ((MainActivity) getActivity()).selectAbroadView();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == Constants.RC_SELECT_ABROAD_VIEW && data != null) {
      // A cancelled result can deliver null data; it is ignored.
      selectAbroadView(data.getIntExtra("SelectedAbroadView", 0));
    }
  }

  @Override
  public void recyclerFlagsListClicked(View v, int position) {
    // Flag views carry their country key as the tag.
    int k = (int) v.getTag();
    selectCountry(k);
  }

  /**
   * Reacts to playback changes posted on EventBus by updating the panel and indicator.
   */
  @Subscribe
  public void onEvent(EventRadioOtherControl event) {
    if (event.action != null) {
      ((ImageView) fragmentView.findViewById(R.id.bottomControlIcon)).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.exo_controls_play));
      switch (event.action) {
        case PLAY:
        case BUFF:
          ((ImageView) fragmentView.findViewById(R.id.bottomControlIcon)).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.exo_controls_pause));
          currentCountry.setText(Abroad.names.get(RadioService.theStation.country));
          currentCountry.setVisibility(View.VISIBLE);
          currentStation.setText(RadioService.theStation.name);
          Tools.showLikeState(app, likeStarButton);
          currentStation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              app.openStationActivity(RadioService.theStation, Abroad.lists.get(RadioService.theStation.country));
            }
          });
          ((TextClock) fragmentView.findViewById(R.id.textClock)).
                  setTimeZone(RadioService.theStation.tz.replace("UTC", "GMT"));
          fragmentView.findViewById(R.id.textClock).setVisibility(View.VISIBLE);
          showGif = true;
          setAnimatedIndicator(true, rectScale, rectTop, rectLeft);
          gifView.play();
          break;
        case ENABLED:
        case STOP: {
          showGif = false;
          gifView.pause();
          // Hidden here directly, since setAnimatedIndicator is not called for these actions.
          gifView.setVisibility(View.INVISIBLE);
          break;
        }
      }
    }
  }

  /**
   * Places the indicator beside the playing station's country marker using the given map scale and
   * rect origin; countries with no coordinates leave it unchanged.
   */
  void setAnimatedIndicator(boolean visible, float rectScale, float rectTop, float rectLeft) {
    if (RadioService.theStation == null) return;

    if (!visible) {
      gifView.setVisibility(View.INVISIBLE);
    } else {
      // Example: source x 100 with rectScale 2 gives 200; at zoom 1.5 and rectLeft -50 with the
      // left-pointing image the indicator x is -50 + 300 - 70 = 180.
      if (RadioService.theStation.country >= 0 && Abroad.coords.get(RadioService.theStation.country) != null) {

        int x = (int) (Abroad.coords.get(RadioService.theStation.country).x * rectScale);
        int y = (int) (Abroad.coords.get(RadioService.theStation.country).y * rectScale);
        int offsetDx = 0;
        int offsetDy = 0;
        // The indicator's side follows the marker's mount offset: countries marked with
        // rightOffset use the left image and a left-up offset, all others the right image.
        if (Abroad.mountOffset.get(RadioService.theStation.country).x == Abroad.rightOffset) {
          offsetDx = -70;
          offsetDy = -100;
          gifView.setGifResource(R.drawable.animated_left);
        } else {
          offsetDx = 30;
          offsetDy = -105;
          gifView.setGifResource(R.drawable.animated_right);
        }

        gifView.setX(rectLeft + x * photoView.getScale() + offsetDx);
        gifView.setY(rectTop + y * photoView.getScale() + offsetDy);
        gifView.bringToFront();
        gifView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Repositions every marker, and the indicator when shown, whenever PhotoView's display rect
   * changes.
   */
  private class MatrixChangeListener implements OnMatrixChangedListener {
    @Override
    public void onMatrixChanged(RectF rect) {
      // Nothing is placed before the markers exist.
      if (markers.size() == 0) return;
      // map coordinates are based on a 555 px high source image
      float scale = mapContainer.getHeight() / 555.0f;
      for (int i = 0; i < markers.size(); i++) {
        ImageView img = markers.get(i);
        int k = (int) img.getTag();
        int offsetX = Abroad.mountOffset.get(k).x;
        int x = (int) (Abroad.coords.get(k).x * scale);
        int y = (int) (Abroad.coords.get(k).y * scale);
        // Example: container height 1110 gives scale 2, source x 100 gives 200, at zoom 1.5 and
        // rect.left -50 with offset 20 the marker x is -50 + 300 - 20 = 230.
        img.setX(rect.left + x * photoView.getScale() - offsetX);
        // Subtracting the marker height puts the marker's bottom edge on the country's point.
        img.setY(rect.top + y * photoView.getScale() - Abroad.markerHeight);
      }
      // showGif is true while the indicator is shown, so a zoom or pan moves it with the map;
      // updateView and the PLAY/BUFF event place it from the cached rect values below.
      setAnimatedIndicator(showGif, scale, rect.top, rect.left);
      // Cached for callers that need positions without a fresh matrix change.
      rectTop = rect.top;
      rectLeft = rect.left;
      rectScale = scale;
    }
  }

  /**
   * Taps on the map itself do nothing; only marker clicks select a country.
   */
  private class PhotoTapListener implements OnPhotoTapListener {

    @Override
    public void onPhotoTap(ImageView view, float x, float y) {
    }

  }

  /**
   * Returning true consumes every single fling on the map.
   */
  private class SingleFlingListener implements OnSingleFlingListener {

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      return true;
    }

  }

}
