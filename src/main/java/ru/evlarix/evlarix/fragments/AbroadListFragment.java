/*
 * Shows foreign radio stations grouped by country in a sectioned vertical list, with a horizontal
 * strip of flags that jumps to a country's section. onCreateView wires the favourite star, the
 * clock and the view-type selector, registers with EventBus, applies the theme through onResume,
 * then starts the station download. The HTTP callback moves to the UI thread, rebuilds the shared
 * static Abroad.lists per country, sorts each list by name and attaches both adapters. It then
 * scrolls to the playing station and fills the labels through updateView. EventBus playback events
 * later refresh the station label and the clock's time zone.
 */
package ru.evlarix.evlarix.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.evlarix.evlarix.MainActivity;
import ru.evlarix.evlarix.R;
import ru.evlarix.evlarix.RadioApp;
import ru.evlarix.evlarix.RadioService;
import ru.evlarix.evlarix.adapters.AbroadListAdapter;
import ru.evlarix.evlarix.adapters.AbroadListFlagsListAdapter;
import ru.evlarix.evlarix.data.Abroad;
import ru.evlarix.evlarix.data.Config;
import ru.evlarix.evlarix.data.Constants;
import ru.evlarix.evlarix.data.RadioStation;
import ru.evlarix.evlarix.events.EventLike;
import ru.evlarix.evlarix.events.EventRadioOtherControl;
import ru.evlarix.evlarix.io.HttpHelper;
import ru.evlarix.evlarix.io.JSONHelper;
import ru.evlarix.evlarix.tools.Tools;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class AbroadListFragment extends Fragment
        implements AbroadGridFlagsClickListener, AbroadListItemClickListener {
    /**
     * Cast from getActivity in onCreateView; used for the toolbar, the settings button,
     * refreshMainView and the backButtonEnabled flag that the loader turns off and back on.
     */
    private MainActivity mainActivity;
    RadioApp app;
    Context ctx;
    /**
     * Set in onAttach; the HTTP callbacks post their UI work through it and skip that work when it
     * is null.
     */
    Activity activity;
    TextView currentStation;
    TextView currentCountry;
    TextView currentGenre;
    ImageButton likeStarButton;
    View fragmentView;
    private SwipeRefreshLayout swipeContainer;

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Pairs with the guarded register call in onCreateView, so a fragment whose view is rebuilt is
     * subscribed at most once.
     */
    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = RadioApp.getInstance();
        ctx = getActivity();
        fragmentView = inflater.inflate(R.layout.frg_abroad_list, container, false);
        mainActivity = (MainActivity) getActivity();

        currentStation = (TextView)fragmentView.findViewById(R.id.currentStation);
        currentGenre = (TextView)fragmentView.findViewById(R.id.currentGenre);
        currentCountry = (TextView)fragmentView.findViewById(R.id.currentCountry);
        likeStarButton = (ImageButton) fragmentView.findViewById(R.id.likeStarButton);
        // Toggles the favourite state of app.getCurrentStation, saves it, posts an EventLike so
        // other screens can update, and shows a toast naming the station.
        likeStarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioStation theStation = app.getCurrentStation();
                // Resets the star to white first, so with no current station the button shows the
                // not-liked state.
                likeStarButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.like_star_white));
                if (theStation != null) {
                    if (RadioApp.isStationFav(theStation)) {
                        RadioApp.setStationFav(getActivity(), theStation, false);
                        EventBus.getDefault().post(new EventLike(EventLike.Action.DISLIKE, theStation));
                        likeStarButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.like_star_white));
                        Toast.makeText(getActivity(), "Вы удалили из избранного "+ theStation.name, Toast.LENGTH_SHORT).show();
                    } else {
                        RadioApp.setStationFav(getActivity(), theStation, true);
                        EventBus.getDefault().post(new EventLike(EventLike.Action.LIKE, theStation));
                        likeStarButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.like_star_red));
                        Toast.makeText(getActivity(), "Вы добавили в избранное " + theStation.name, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // The refresh layout serves only as a loading spinner: swipe gestures are disabled below,
        // and loadCountriesStations drives setRefreshing itself.
        swipeContainer = (SwipeRefreshLayout) fragmentView.findViewById(R.id.swipeAbroadList);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh started any other way only stops the spinner and loads nothing.
                swipeContainer.setRefreshing(false);
            }
        });
        // Scheme colors for animation
        swipeContainer.setColorSchemeResources(R.color.colorAccent);
        swipeContainer.setEnabled(false);

        TextClock textClock = (TextClock) fragmentView.findViewById(R.id.textClock);
        // The clock uses a font loaded from the app's assets, so the file must exist there.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/crystal.ttf");
        textClock.setTypeface(font);

        // Registration here is undone in onDestroyView.
        if(!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);

        // Leaves this screen by setting the shared media type to the main selector and having the
        // activity rebuild its main view.
        fragmentView.findViewById(R.id.viewTypeSelector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioApp.currentMediaType = Constants.MEDIA_MAIN_SELECTOR;
                mainActivity.refreshMainView();
            }
        });
        abroadListFlagsList = (RecyclerView) fragmentView.findViewById(R.id.abroad_list_flags_list);

        // Calling onResume directly applies the theme colours and the static screen state to the
        // freshly inflated views; the framework calls it again when the fragment resumes.
        onResume();
        // Data loading starts only after every view field above is assigned, because the callback
        // writes into them.
        startTask();
        return fragmentView;
    }

    /**
     * Horizontal flags strip; its adapter and layout manager are attached only when station data
     * arrives.
     */
    RecyclerView abroadListFlagsList;

    @Override
    public void onResume(){
        super.onResume();
        RadioApp.currentMediaType = Constants.MEDIA_ABROAD;
        RadioApp.currentAbroadType = Constants.ABROAD_TYPE_LIST;
        mainActivity.setToolbarTitle(R.string.title_listen_radios, true);
        mainActivity.settingsButton.setVisibility(View.VISIBLE);

        fragmentView.findViewById(R.id.container_abroad_list)
                .setBackground(ContextCompat.getDrawable(getActivity(), Config.resBackground));
        fragmentView.findViewById(R.id.divider_1)
                .setBackgroundColor(ContextCompat.getColor(getActivity(), Config.resColor));
        fragmentView.findViewById(R.id.divider_2)
                .setBackgroundColor(ContextCompat.getColor(getActivity(), Config.resColor));
        fragmentView.findViewById(R.id.abroad_list_bottom_divider)
                .setBackgroundColor(ContextCompat.getColor(getActivity(), Config.resColor));
        ((ImageView) fragmentView.findViewById(R.id.viewTypeSelector))
                .setImageDrawable(ContextCompat.getDrawable(getActivity(), Config.iconList[Config.activeIndex]));
        currentCountry.setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));
        currentStation.setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));
        currentGenre.setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));
        ((TextClock) fragmentView.findViewById(R.id.textClock))
                .setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));
    }

    /**
     * Shows the clicked country's name, looked up by its key in Abroad.names.
     */
    @Override
    public void recyclerAbroadListClicked(int countryKey) {
        currentCountry.setText(Abroad.names.get(countryKey));
        currentCountry.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constants.RC_SELECT_ABROAD_VIEW:
                // A result with no data Intent, for example when the chooser is cancelled, is
                // ignored. Defaults to 0 when the extra is missing.
                if (data == null) break;
                int selectedItem = data.getIntExtra("SelectedAbroadView", 0);
                // Passes the chosen view type on to selectAbroadView, which stores it and asks the
                // activity to switch screens.
                selectAbroadView(selectedItem);
                break;
        }
    }


    /**
     * Both are created in the download callback and stay null until the first load succeeds. The
     * flags adapter is attached in the same step, so flag clicks can only arrive once the layout
     * manager exists.
     */
    AbroadListAdapter adapter;
    LinearLayoutManager abroadListLayoutManager;

    @Subscribe
    public void onEvent(EventRadioOtherControl ev){
        if(ev.action != null) {
            switch (ev.action) {
                case BUFF:
                case PLAY:
                    currentStation.setText(RadioService.theStation.name);
                    Tools.showLikeState(app, likeStarButton);
                    currentStation.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the station screen with the list of the playing station's
                            // country, so the station's country key must be present in
                            // Abroad.lists.
                            app.openStationActivity(RadioService.theStation, Abroad.lists.get(RadioService.theStation.country));
                        }
                    });
                    ((TextClock) fragmentView.findViewById(R.id.textClock))
                            .setTimeZone(RadioService.theStation.tz.replace("UTC", "GMT"));
                    fragmentView.findViewById(R.id.textClock).setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Converts a flag index into a flat row index in the sectioned list. Each earlier section adds
     * its station count plus one header row, and an empty one adds nothing, as its header is
     * hidden. For example, sections of 5, 0 and 3 stations put the fourth country at 5+1+3+1 = 10.
     */
    @Override
    public void recyclerFlagsListClicked(View view, int position) {
        int itemIndex = 0;
        for (int i=0 ;i<Abroad.keys.size(); i++) {

            if (Abroad.keys.get(i) == Abroad.keys.get(position)) {
                break;
            } else {
                ArrayList<RadioStation> list = Abroad.lists.get(Abroad.keys.get(i));
                itemIndex += list.size() > 0 ? list.size() + 1 : 0;
            }
        }
        // An offset of 0 puts the section header at the top of the list.
        abroadListLayoutManager.scrollToPositionWithOffset(itemIndex, 0);
    }

    /**
     * Coordinates of the playing station: its country key, its index inside that country's list,
     * and its flat row in the sectioned list. The key and item are -1 when it is not found. They
     * are public and static, so they outlive the fragment and are recomputed by every call below.
     */
    public static int stationKey = -1;
    public static int stationItem = -1;
    public static int stationIndex = 0;
    /**
     * Walks the countries in Abroad.keys order and counts rows the way the sectioned list lays
     * them out. With sections of 2 and 3 stations and the second station of the second section
     * playing, the first section adds 2 plus 1 after its loop; the second then reaches 4 and 5,
     * and 5 is that station's row (header A at 0, A at 1 and 2, header B at 3, B at 4 and 5).
     */
    void getActiveStationCoords() {
        stationKey = -1;
        stationItem = -1;
        stationIndex = 0;
        // With nothing playing, the key and item stay -1 and the index stays 0.
        if(RadioService.theStation == null) return;
        for (int i=0 ;i<Abroad.keys.size(); i++) {

            ArrayList<RadioStation> list = Abroad.lists.get(Abroad.keys.get(i));
            for (int j=0; j<list.size(); j++) {
                // Incremented before the id match is checked, so the header row of the section is
                // counted ahead of its stations; an empty section adds nothing, as its header is hidden.
                stationIndex++;
                // Stations are matched by id, not by object identity.
                if (RadioService.theStation.id == list.get(j).id) {
                    stationKey = Abroad.keys.get(i);
                    stationItem = j;
                    return;
                }
            }
            if (list.size() > 0) stationIndex++;
        }
    }

    /**
     * Syncs the labels with the playing station once the lists are loaded. A station that is not
     * in any abroad list stops playback and clears its notification.
     */
    void updateView () {

        getActiveStationCoords();
        if (stationKey >= 0) {
            currentStation.setText(RadioService.theStation.name);
            Tools.showLikeState(app, likeStarButton);
            currentStation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    app.openStationActivity(RadioService.theStation, Abroad.lists.get(RadioService.theStation.country));
                }
            });
        } else {
            RadioApp.getInstance().cancelNotification();
            app.stopRadio();
        }

        // theStation is checked again here, after the stop call above.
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
            ((TextClock) fragmentView.findViewById(R.id.textClock))
                    .setTimeZone(RadioService.theStation.tz.replace("UTC", "GMT"));
            fragmentView.findViewById(R.id.textClock).setVisibility(View.VISIBLE);
        }

    }

    ArrayList<RadioStation> stationsList;
    RecyclerView abroadListView;
    AbroadListFlagsListAdapter flagsAdapter;

    /**
     * Loads only when Tools reports a connection; otherwise shows a long toast. Exceptions thrown
     * while starting the request are only logged.
     */
    private void startTask() {

        if (Tools.hasConnection(getActivity())) {
            try {
                loadCountriesStations();
            } catch (Exception e) {
                Log.d("---",  e.getLocalizedMessage());
            }
        } else {
            Toast.makeText(getActivity(), R.string.error_nointernet, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Turns on the spinner and blocks the back button until the callback finishes, on failure or
     * success, then hands the request and its callback to HttpHelper.
     */
    public void loadCountriesStations() {

        swipeContainer.setRefreshing(true);
        Callback cb = new Callback() {
            @Override
            public void onFailure(@NonNull Call call, IOException e) {
                e.printStackTrace();
                // On failure, only the spinner is stopped and the back button re-enabled; the old
                // lists and adapters stay as they were.
                if(activity != null)
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            swipeContainer.setRefreshing(false);
                            Log.d("---", "failed");
                            mainActivity.backButtonEnabled = true;
                        }
                    });
            }

            @Override
            public void onResponse(@NonNull Call call, final Response response) throws IOException {
                // The body is read and parsed on the callback's thread; the result is kept in the
                // field that the UI runnable reads.
                final String jsonStr = response.body().string();
                stationsList = JSONHelper.jsonParseCountriesStations(jsonStr, app);
                if(activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                        public void run() {
                            swipeContainer.setRefreshing(false);
                            // Every known country first gets an empty list, so a repeated load
                            // does not add onto the previous results.
                            for (int i=0 ;i<Abroad.keys.size(); i++) {
                                Abroad.lists.put(Abroad.keys.get(i), new ArrayList<RadioStation>());
                            }
                            for ( int p=0; p<stationsList.size(); p++) {
                                // Stations whose country is not in Abroad.keys are dropped.
                                if (!Abroad.keys.contains(stationsList.get(p).country)) continue;
                                ArrayList<RadioStation> list = new ArrayList<>(Abroad.lists.get(stationsList.get(p).country));
                                list.add(stationsList.get(p));
                                Abroad.lists.put(stationsList.get(p).country, list);
                            }
                            // Each country's list is sorted by name ignoring case, so "abc" comes
                            // before "Bcd".
                            for (int i=0 ;i<Abroad.keys.size(); i++) {
                                ArrayList<RadioStation> list = Abroad.lists.get(Abroad.keys.get(i));
                                Collections.sort(list, new Comparator<RadioStation>() {
                                    @Override
                                    public int compare(RadioStation entry1, RadioStation entry2) {
                                        return entry1.name.compareToIgnoreCase(entry2.name);
                                    }
                                });
                                Abroad.lists.put(Abroad.keys.get(i), list);
                            }

                            // After sorting, the Russia section is replaced by one placeholder
                            // station with -1 ids, empty fields and a caption offering to go to
                            // FM, so it always holds just that entry.
                            ArrayList<RadioStation> list = new ArrayList<>();
                            list.add(new RadioStation(-1, -1, "", "Перейти на FM", "", "", -1, "", new int[0]));
                            Abroad.lists.put(Abroad.RUSSIA_CODE, list);

                            // A new adapter pair is built on every load; the list adapter also
                            // receives the activity through its static ctx field before it is
                            // attached.
                            adapter = new AbroadListAdapter(getActivity(), AbroadListFragment.this);
                            abroadListLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

                            abroadListView = (RecyclerView) fragmentView.findViewById(R.id.abroad_list_stations);
                            abroadListView.setLayoutManager(abroadListLayoutManager);
                            // Empty country sections get no header, and getActiveStationCoords
                            // counts none for them.
                            adapter.shouldShowHeadersForEmptySections(false);
                            adapter.shouldShowFooters(false);
                            AbroadListAdapter.ctx = getActivity();
                            abroadListView.setAdapter(adapter);

                            // Scrolls to the playing station's flat row, computed with the same
                            // row counting the adapter uses.
                            getActiveStationCoords();
                            if (stationKey >= 0) {
                                abroadListView.scrollToPosition(stationIndex);
                            }

                            flagsAdapter = new AbroadListFlagsListAdapter(ctx, AbroadListFragment.this, true);
                            abroadListFlagsList.setAdapter(flagsAdapter);
                            LinearLayoutManager abroadFlagsListLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                            abroadListFlagsList.setLayoutManager(abroadFlagsListLayoutManager);
                            // Runs only after the lists are rebuilt, because updateView looks up
                            // the playing station in them.
                            updateView();
                            mainActivity.backButtonEnabled = true;

                        }
                    });
            }
        };
        // The back button is blocked before the request starts, so it stays off while the lists
        // are being rebuilt.
        mainActivity.backButtonEnabled = false;
        HttpHelper.getCountriesStations(cb);
    }

    public void selectAbroadView(int selectedItem) {
        // The stored type is what MainActivity.selectAbroadView reads to decide which view to
        // show.
        RadioApp.currentAbroadType = selectedItem;
        ((MainActivity)getActivity()).selectAbroadView();
    }

}
