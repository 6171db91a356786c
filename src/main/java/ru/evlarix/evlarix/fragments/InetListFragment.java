/*
 * Shows the internet radio stations as an alphabetical list with sticky section headers, a
 * touchable letter sidebar, and a header with the playing station and a favourite star.
 * onCreateView wires the views, registers with EventBus, builds the sidebar and calls startTask.
 * runWebTask then fetches the stations with OkHttp, parses and sorts them on the callback thread,
 * and hands them to initRecView on the UI thread. onResume and onEvent both refresh the
 * now-playing header. State is shared with the rest of the app through static fields of RadioApp
 * and RadioService, mainly inetStations, selectedList, theStation and mainActivity.
 */
package ru.evlarix.evlarix.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import com.github.dubu.indexheaderrecyclerview.StickyRecyclerHeadersDecoration;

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
import ru.evlarix.evlarix.adapters.IndexedStationsAdapter;
import ru.evlarix.evlarix.data.Config;
import ru.evlarix.evlarix.data.Constants;
import ru.evlarix.evlarix.data.RadioStation;
import ru.evlarix.evlarix.events.EventLike;
import ru.evlarix.evlarix.events.EventRadioOtherControl;
import ru.evlarix.evlarix.io.HttpHelper;
import ru.evlarix.evlarix.io.JSONHelper;
import ru.evlarix.evlarix.tools.Tools;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class InetListFragment extends Fragment {

    /**
     * Root of the inflated layout; the sidebar's touch handler and onResume look views up in it,
     * so it must be set before either runs.
     */
    public View fragmentView;
    private SwipeRefreshLayout swipeContainer;
    TextView currentStation, currentGenre;
    IndexedStationsAdapter stationsAdapter;
    LinearLayoutManager listLayoutManager;
    StickyRecyclerHeadersDecoration headersDecor;
    private RecyclerView listView;
    ImageButton likeStarButton;
    private RadioApp app;
    private Activity activity;
    /**
     * Starts as an empty array rather than null, so it can be read before getSidebarView fills it.
     */
    String[] sideBarIndices = new String[0];

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        fragmentView = inflater.inflate(R.layout.frg_universal_list, container, false);
        // The host is cast to MainActivity and stored statically; a different host activity would
        // throw ClassCastException here.
        RadioApp.mainActivity = (MainActivity) getActivity();
        app = RadioApp.getInstance();
        // Kept in a field so the OkHttp callback, which runs off the main thread, can post UI work
        // through runOnUiThread.
        activity = getActivity();

        currentStation = (TextView) fragmentView.findViewById(R.id.currentStation);
        currentGenre = (TextView) fragmentView.findViewById(R.id.currentGenre);
        likeStarButton = (ImageButton) fragmentView.findViewById(R.id.likeStarButton);

        // Toggles the favourite state of the station RadioApp reports as current and posts an
        // EventLike so other subscribers can update their stars.
        likeStarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioStation s = app.getCurrentStation();
                // The star is reset to white before the check, so with no current station it shows
                // the not-liked icon and nothing else happens.
                likeStarButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.like_star_white));
                if (s != null) {
                    if (RadioApp.isStationFav(s)) {
                        RadioApp.setStationFav(getActivity(), s, false);
                        EventBus.getDefault().post(new EventLike(EventLike.Action.DISLIKE, s));
                        likeStarButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.like_star_white));
                        Toast.makeText(getActivity(), "Вы удалили из избранного " + s.name, Toast.LENGTH_SHORT).show();
                    } else {
                        RadioApp.setStationFav(getActivity(), s, true);
                        EventBus.getDefault().post(new EventLike(EventLike.Action.LIKE, s));
                        likeStarButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.like_star_red));
                        Toast.makeText(getActivity(), "Вы добавили в избранное " + s.name, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Registration is guarded because onCreateView can run again for the same instance, and
        // EventBus throws if a subscriber registers twice; onDestroyView unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        //Change view type
        fragmentView.findViewById(R.id.viewTypeSelector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the app back to the media selector screen and asks MainActivity to
                // rebuild its main view.
                RadioApp.currentMediaType = Constants.MEDIA_MAIN_SELECTOR;
                RadioApp.mainActivity.refreshMainView();
            }
        });
        //recycler view
        listView = (RecyclerView) fragmentView.findViewById(R.id.list_view);
        //Swipe to refresh
        swipeContainer = (SwipeRefreshLayout) fragmentView.findViewById(R.id.swipeContainerResrc);
        // The swipe gesture itself reloads nothing; the spinner only serves as the progress
        // indicator while a request runs.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeContainer.setRefreshing(false);
            }
        });
        swipeContainer.setColorSchemeResources(R.color.colorAccent);
        // Swiping is disabled, so only startTask and the callbacks turn the spinner on and off.
        swipeContainer.setEnabled(false);
        //Index letters sidebar
        LinearLayout sidebar = (LinearLayout) fragmentView.findViewById(R.id.indices_inet);
        // The sidebar is built from whatever RadioService.inetStations holds at this moment,
        // before startTask has fetched anything, and it is not rebuilt after the fetch.
        View sbView = getSidebarView(getActivity());
        sidebar.addView(sbView);
        startTask();
        // Called directly so the theme and now-playing header are applied before the view is
        // returned; the framework calls onResume again later, so its body must stand repeated
        // runs.
        onResume();
        return fragmentView;
    }

    public View getSidebarView(Context mainContext) {
        // The container handles touches in dispatchTouchEvent itself instead of giving listeners
        // to each letter, so one drag along the bar can move from letter to letter.
        LinearLayout container = new LinearLayout(getActivity()) {
            @Override
            public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
                TextView letterOverlay = (TextView) fragmentView.findViewById(R.id.index_letter_banner);
                // Event coordinates are relative to this container, the same frame as each child's
                // left, right, top and bottom.
                int x = Math.round(event.getX());
                int y = Math.round(event.getY());

                for (int i = 0; i < this.getChildCount(); i++) {
                    TextView child = (TextView) this.getChildAt(i);
                    // The bounds test is strict, so a touch exactly on a border between two
                    // letters matches neither; each move event over a letter updates the banner
                    // and scrolls again.
                    if (x > child.getLeft() && x < child.getRight() && y > child.getTop() && y < child.getBottom()) {
                        letterOverlay.setText((String) child.getTag());
                        letterOverlay.setVisibility(View.VISIBLE);
                        scrollToLetter((String) child.getTag());
                    }
                }
                // The banner stays visible for the whole drag and is hidden only when the finger
                // lifts or the gesture is cancelled.
                if (event.getAction() == MotionEvent.ACTION_CANCEL ||
                        event.getAction() == MotionEvent.ACTION_UP) {
                    letterOverlay.setVisibility(View.INVISIBLE);
                }
                // Returning true without calling super consumes every event, so the letter views
                // themselves never receive touches.
                return true;
            }
        };
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.setGravity(Gravity.CENTER);

        sideBarIndices = Tools.getIndicesLetters(app.filterBySelectedGenre(RadioService.inetStations));
        // Only every second entry becomes a letter view: the odd ones are the letters' positions.
        for (int i = 0; i < sideBarIndices.length; i = i + 2) {
            TextView letterView = new TextView(mainContext);
            letterView.setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));
            // setTextSize with a bare float is in scaled pixels.
            letterView.setTextSize(8);
            // Weight 1 on each letter spreads the letters evenly over the sidebar's full height.
            letterView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            letterView.setText(sideBarIndices[i]);
            // The tag carries the letter that dispatchTouchEvent shows in the banner and passes to
            // scrollToLetter.
            letterView.setTag(sideBarIndices[i]);
            container.addView(letterView);
        }
        return container;
    }

    /**
     * listLayoutManager is set only after the first successful load, so a letter touched before it
     * scrolls nothing; letter must be non-empty because charAt(0) is read.
     */
    public void scrollToLetter(String letter) {
        if (listLayoutManager == null) return;
        // Offset 0 puts the first station for the letter at the top of the list; the index is
        // looked up in inetStations, the same sorted list the adapter shows.
        listLayoutManager.scrollToPositionWithOffset(Tools.getSortLetterIndex(letter.charAt(0),
                RadioService.inetStations), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code with a non-null result is handled; a missing extra defaults to 1,
        // so only an explicit 0 switches to FM and any other value does nothing.
        if (requestCode == Constants.RC_SELECT_INET_VIEW && data != null) {
            int type = data.getIntExtra("SelectedInetView", 1);
            if (type == 0) {
                RadioApp.mainActivity.selectMediaType(Constants.MEDIA_FM);
            }
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onResume() {
        super.onResume();
        // These static fields record which screen is active for code elsewhere in the app that
        // reads them.
        RadioApp.currentMediaType = Constants.MEDIA_INET;
        RadioApp.currentInetType = Constants.INET_TYPE_LIST;
        fragmentView.findViewById(R.id.container_universal_list).setBackground(ContextCompat.getDrawable(getActivity(),
                Config.resBackground));
        fragmentView.findViewById(R.id.divider_1).setBackgroundColor(ContextCompat.getColor(getActivity(), Config.resColor));
        fragmentView.findViewById(R.id.divider_2).setBackgroundColor(ContextCompat.getColor(getActivity(), Config.resColor));
        ((ImageView) fragmentView.findViewById(R.id.viewTypeSelector)).setImageDrawable(ContextCompat.getDrawable(getActivity(),
                Config.iconList[Config.activeIndex]));
        currentStation.setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));
        currentGenre.setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));
        ((TextClock) fragmentView.findViewById(R.id.textClock)).setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));
        // The clock is coloured but then hidden on this screen.
        fragmentView.findViewById(R.id.textClock).setVisibility(View.INVISIBLE);

        // The adapter is null until the first successful load, so before that there is nothing to
        // refresh.
        if (stationsAdapter != null) stationsAdapter.notifyDataSetChanged();

        fragmentView.findViewById(R.id.currentCity).setVisibility(View.GONE);
        currentGenre.setVisibility(View.GONE);
        // Only PLAY and BUFF count as playing; any other state, or no station, shows the default
        // title.
        if (RadioService.theStation != null && (RadioService.theStation.state == RadioStation.State.PLAY ||
                RadioService.theStation.state == RadioStation.State.BUFF)) {
            currentStation.setText(RadioService.theStation.name);
            Tools.showLikeState(app, likeStarButton);
            currentStation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This path passes selectedList, the copy kept in server order, as the station
                    // list.
                    RadioApp.getInstance().openStationActivity(RadioService.theStation,
                            RadioService.selectedList);
                }
            });
        } else {
            currentStation.setText(R.string.text_evlarix);
            Tools.showLikeState(app, likeStarButton);
            currentStation.setOnClickListener(new View.OnClickListener() {
                // An empty listener replaces any earlier one, so tapping the title does nothing
                // while nothing plays.
                @Override
                public void onClick(View v) {
                }
            });
        }
        RadioApp.mainActivity.setToolbarTitle(R.string.title_listen_radios, true);
        RadioApp.mainActivity.settingsButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    private void startTask() {
        // The spinner is turned off from the request callbacks, not here.
        swipeContainer.setRefreshing(true);
        if (Tools.hasConnection(getActivity())) {
            try {
                runWebTask();
            } catch (Exception e) {
                // Exceptions thrown while starting the request are only logged, not rethrown.
                Log.d("---", e.getLocalizedMessage());
            }
        } else {
            Toast.makeText(getActivity(), R.string.error_nointernet, Toast.LENGTH_LONG).show();
        }
    }

    public void runWebTask() {
        // Get data from online
        Callback callback = new Callback() {
            @Override
            public void onFailure(@NonNull Call call, IOException e) {
                e.printStackTrace();
                Tools.backgroundThreadLongToast(getActivity(), app.getString(R.string.error_network));
                // With no stored activity the spinner and back button are left as they are.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeContainer.setRefreshing(false);
                            RadioApp.mainActivity.backButtonEnabled = true;
                        }
                    });
                }
            }

            @Override
            public void onResponse(@NonNull Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // An error status takes the failure path: toast, spinner off, back enabled.
                    response.close();
                    // A non-success status is turned into an IOException that carries the code,
                    // for example "HTTP 404", so it shares the network error handling.
                    onFailure(call, new IOException("HTTP " + response.code()));
                } else {
                    // string() reads the whole body into memory and closes the response.
                    final String myResponse = response.body().string();
                    JSONHelper jsonHelper = JSONHelper.newInstance(getActivity());
                    final ArrayList<RadioStation> parsed = jsonHelper.parseJsonInternetRadios(myResponse,
                            app, "---");
                    // A body that parses to no list shares an empty one, and the UI step below then
                    // shows the no-data message. selectedList is copied before sorting, so it keeps
                    // the server order while inetStations is sorted by sortName, and shared only
                    // once sorted.
                    ArrayList<RadioStation> stations = parsed == null ? new ArrayList<RadioStation>() : parsed;
                    RadioService.selectedList = new ArrayList<>(stations);
                    // The comparison ignores case, so a station with sortName "abc" comes before
                    // one with "Bcd".
                    Collections.sort(stations, new Comparator<RadioStation>() {
                        public int compare(RadioStation a, RadioStation b) {
                            return a.sortName.compareToIgnoreCase(b.sortName);
                        }
                    });
                    RadioService.inetStations = stations;

                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                swipeContainer.setRefreshing(false);
                                // The null check is on the parse result, not on stations, so a
                                // parsed but empty list still goes through initRecView, which then
                                // hides the sidebar.
                                if (parsed != null) {
                                    initRecView();
                                } else {
                                    Toast.makeText(activity, R.string.error_nodata, Toast.LENGTH_LONG).show();
                                }
                                RadioApp.mainActivity.backButtonEnabled = true;
                            }
                        });
                    }
                }
            }
        };
        // The back button stays disabled until the request ends; every path of the callback turns
        // it back on.
        RadioApp.mainActivity.backButtonEnabled = false;
        HttpHelper.getRadioStations("0", callback);
    }


    private void initRecView() {
        // The old decoration is removed before a new one is added, so a reload does not draw
        // headers twice.
        listView.removeItemDecoration(headersDecor);
        stationsAdapter = new IndexedStationsAdapter(getActivity(), RadioService.inetStations);
        // Section indices come from the same sorted list the adapter is given, so headers line up
        // with positions.
        String[] sortIndices = Tools.getSortNameIndexes(RadioService.inetStations);
        stationsAdapter.addAll(sortIndices);
        listView.setAdapter(stationsAdapter);
        listLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(listLayoutManager);
        headersDecor = new StickyRecyclerHeadersDecoration(stationsAdapter);
        listView.addItemDecoration(headersDecor);
        // The header decoration caches its headers, so they are invalidated whenever the adapter
        // reports a data change, such as the notifyDataSetChanged in onResume.
        stationsAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });
        if (sortIndices.length == 0) {
            fragmentView.findViewById(R.id.indices_inet).setVisibility(View.INVISIBLE);
        } else {
            fragmentView.findViewById(R.id.indices_inet).setVisibility(View.VISIBLE);
        }
        // Starts the list at the station the adapter marks as active.
        listView.scrollToPosition(stationsAdapter.getActiveStationIndex());

        //Stop radio if the playing station is not in the list
        if (RadioApp.isListed(RadioService.theStation, RadioService.inetStations) == -1) {
            RadioApp.getInstance().cancelNotification();
            app.stopRadio();
            RadioService.theStation = null;
        }
    }

    /**
     * EventBus delivers this on the posting thread by default, so the event must be posted from
     * the main thread because the method changes views.
     */
    @Subscribe
    public void onEvent(EventRadioOtherControl event) {
        if (event.station != null && (event.station.state == RadioStation.State.PLAY ||
                event.station.state == RadioStation.State.BUFF)) {
            currentStation.setText(event.station.name);
            Tools.showLikeState(app, likeStarButton);
            currentStation.setOnClickListener(new View.OnClickListener() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                public void onClick(View v) {
                    // event.station is captured here, so a later tap opens the station the event
                    // carried, with the sorted inetStations as its list.
                    app.openStationActivity(event.station,
                            RadioService.inetStations);
                }
            });
        } else {
            currentStation.setText(R.string.text_evlarix);
            Tools.showLikeState(app, likeStarButton);
            currentStation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

}
