/*
 * Shows the FM stations of the user's saved city, with a header for the playing station, a like
 * star and a clock set to the city's time zone. onCreateView binds the views, registers on
 * EventBus and starts the station download. The download callback sorts the result into
 * RadioService.fmListStations, and initRecView then attaches the adapter on the UI thread.
 * onResume reapplies the Config colours, the header state and the clock request each time the
 * fragment shows, and onEvent updates the header when playback changes elsewhere. State is shared
 * through static fields of RadioApp and RadioService.
 */
package ru.evlarix.evlarix.fragments;

import android.annotation.TargetApi;
import android.app.Fragment;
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

import com.rohit.recycleritemclicksupport.RecyclerItemClickSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.evlarix.evlarix.R;
import ru.evlarix.evlarix.RadioApp;
import ru.evlarix.evlarix.RadioService;
import ru.evlarix.evlarix.adapters.FMListAdapter;
import ru.evlarix.evlarix.data.Config;
import ru.evlarix.evlarix.data.Constants;
import ru.evlarix.evlarix.data.RadioStation;
import ru.evlarix.evlarix.events.EventLike;
import ru.evlarix.evlarix.events.EventRadioOtherControl;
import ru.evlarix.evlarix.io.HttpHelper;
import ru.evlarix.evlarix.io.JSONHelper;
import ru.evlarix.evlarix.tools.Tools;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class FMListFragment extends Fragment {

    private RecyclerView listView;

    private RadioApp app;
    private SwipeRefreshLayout swipeContainer;

    /**
     * Null until the first successful download reaches initRecView; onResume redraws it only once
     * it is set.
     */
    FMListAdapter fmListAdapter;
    TextView currentCity;
    TextView currentStation;
    TextView currentGenre;
    /**
     * Used after onCreateView by onResume and by the time-zone callback, which both look their
     * views up in it.
     */
    public View fragmentView;

    ImageButton likeStarButton;

    public FMListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = RadioApp.getInstance();

        fragmentView = inflater.inflate(R.layout.frg_universal_list, container, false);
        listView = fragmentView.findViewById(R.id.list_view);

        currentCity  = fragmentView.findViewById(R.id.currentCity);
        currentStation = fragmentView.findViewById(R.id.currentStation);
        currentGenre = fragmentView.findViewById(R.id.currentGenre);
        likeStarButton = fragmentView.findViewById(R.id.likeStarButton);

        // Toggles the favourite state of the station RadioApp reports as current. A favourite is
        // removed and any other station is added, and an EventLike is posted either way so
        // subscribers such as the favourites list redraw. With no current station only the star is
        // reset to white.
        likeStarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioStation theStation = app.getCurrentStation();
                likeStarButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.like_star_white));
                if (theStation != null) {
                    if (app.isStationFav(theStation)) {
                        app.setStationFav(getActivity(), theStation, false);
                        EventBus.getDefault().post(new EventLike(EventLike.Action.DISLIKE, theStation));
                        likeStarButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.like_star_white));
                        Toast.makeText(getActivity(), "Вы удалили из избранного " + theStation.name, Toast.LENGTH_SHORT).show();
                    } else {
                        app.setStationFav(getActivity(), theStation, true);
                        EventBus.getDefault().post(new EventLike(EventLike.Action.LIKE, theStation));
                        likeStarButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.like_star_red));
                        Toast.makeText(getActivity(), "Вы добавили в избранное " + theStation.name, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


        // The registration is guarded because EventBus throws if the same subscriber registers
        // twice; onDestroyView undoes it.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // Tapping the view-type icon returns to the main selector by setting the shared media type
        // and asking the main activity to rebuild its view.
        fragmentView.findViewById(R.id.viewTypeSelector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioApp.currentMediaType = Constants.MEDIA_MAIN_SELECTOR;
                RadioApp.mainActivity.refreshMainView();
            }
        });

        swipeContainer = fragmentView.findViewById(R.id.swipeContainerResrc);
        // Pull-to-refresh only clears the spinner; the station list is not requested again.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeContainer.setRefreshing(false);
            }
        });
        swipeContainer.setColorSchemeResources(R.color.colorAccent);

        // The clock uses a bundled font; getTZ later makes it visible and sets its zone once a
        // time zone arrives.
        TextClock textClock = fragmentView.findViewById(R.id.textClock);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/crystal.ttf");
        textClock.setTypeface(font);

        // startTask begins the network load, and the direct onResume call applies the colours,
        // header and clock request before the view is returned. The framework calls onResume again
        // when the fragment resumes, so that work runs twice on first display.
        startTask();
        onResume();

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the guarded registration in onCreateView, so events no longer reach views
        // that have been torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result with SelectedFMView equal to 0 switches media type; a result without data
        // or a missing extra (default 1) is ignored.
        if (requestCode == Constants.RC_SELECT_FM_VIEW && data != null && data.getIntExtra("SelectedFMView", 1) == 0) {
            RadioApp.mainActivity.selectMediaType(Constants.MEDIA_FM);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Records FM list mode in RadioApp's static fields on every resume.
        RadioApp.currentMediaType = Constants.MEDIA_FM;
        RadioApp.currentFMType = Constants.FM_TYPE_LIST;

        View container = fragmentView.findViewById(R.id.container_universal_list);
        container.setBackground(ContextCompat.getDrawable(getActivity(), Config.resBackground));

        View divider1 = fragmentView.findViewById(R.id.divider_1);
        divider1.setBackgroundColor(ContextCompat.getColor(getActivity(), Config.resColor));
        View divider2 = fragmentView.findViewById(R.id.divider_2);
        divider2.setBackgroundColor(ContextCompat.getColor(getActivity(), Config.resColor));

        ImageView imgViewType = fragmentView.findViewById(R.id.viewTypeSelector);
        // Picks the selector icon at index Config.activeIndex of Config.iconList.
        imgViewType.setImageDrawable(ContextCompat.getDrawable(getActivity(), Config.iconList[Config.activeIndex]));

        currentCity.setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));
        currentStation.setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));
        currentGenre.setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));
        ((TextClock) fragmentView.findViewById(R.id.textClock)).setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));

        getActivity().findViewById(R.id.settingsButton).setVisibility(View.VISIBLE);

        currentCity.setText(app.loadCurrentCity().getName());

        currentGenre.setVisibility(View.GONE);

        // The header names the station only while it plays or buffers. Any other state, or no
        // station at all, shows the app name with a click that does nothing.
        if (RadioService.theStation != null && (RadioService.theStation.state == RadioStation.State.PLAY || RadioService.theStation.state == RadioStation.State.BUFF)) {
            currentStation.setText(RadioService.theStation.name);
            Tools.showLikeState(app, likeStarButton);

            // The current FM list is copied into RadioService.selectedList, so the station screen
            // opened from the header gets that list even if a later download replaces
            // fmListStations.
            RadioService.selectedList = new ArrayList<>(RadioService.fmListStations);
            currentStation.setOnClickListener(new View.OnClickListener() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                public void onClick(View v) {
                    app.openStationActivity(RadioService.theStation, RadioService.selectedList);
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

        // The time zone is requested again on each resume, so the clock follows a change of city.
        getTZ();

        // Only an adapter created by an earlier initRecView is redrawn here.
        if (fmListAdapter != null) {
            Log.d("---", "redraw");
            fmListAdapter.notifyDataSetChanged();
        }

        RadioApp.mainActivity.setToolbarTitle(R.string.title_listen_radios, true);
        RadioApp.mainActivity.settingsButton.setVisibility(View.VISIBLE);
    }


    /**
     * Shows the refresh spinner, then loads stations only if Tools reports a connection.
     * Exceptions thrown while starting the request are logged and swallowed.
     */
    private void startTask() {

        swipeContainer.setRefreshing(true);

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
     * Requests the stations of the saved city through HttpHelper. The back button is disabled
     * before the call and re-enabled on both the success and failure paths when the fragment still
     * has an activity. View changes are posted with runOnUiThread.
     */
    public void runWebTask() {

        Callback callback = new Callback() {
            @Override
            public void onFailure(@NonNull Call call, IOException e) {
                // getActivity returns null once the fragment is detached, so the UI step is
                // skipped then.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeContainer.setRefreshing(false);
                            RadioApp.mainActivity.backButtonEnabled = true;
                        }
                    });
                }
                Log.d("---", e.getLocalizedMessage());
                // The error toast goes through a Tools helper meant for calls made off the UI
                // thread.
                Tools.backgroundThreadLongToast(getActivity(), getString(R.string.error_network));
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public void onResponse(@NonNull Call call, Response response) throws IOException {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeContainer.setRefreshing(false);
                        }
                    });
                }

                if (!response.isSuccessful()) {
                    // An error status takes the failure path: toast and back enabled.
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                } else {
                    String responseData = response.body().string();
                    // The parsed list, once sorted, replaces the shared static list; a parse failure
                    // leaves it empty, and the UI step below then shows the no-data message.
                    final ArrayList<RadioStation> stations = JSONHelper.parseJsonRadios(responseData);
                    final ArrayList<RadioStation> sorted = stations == null ? new ArrayList<RadioStation>() : stations;
                    // order stations by frequency
                    Collections.sort(sorted, new Comparator<RadioStation>() {
                        // Compares tenths of a MHz as an int. For example, 101.5 against 99.8
                        // gives about (int)(1015 - 998) = 17, so 99.8 sorts first. A gap under 0.1
                        // truncates to 0, and that pair counts as equal.
                        public int compare(RadioStation p1, RadioStation p2)
                        {
                            return  (int)(p1.freq*10 - p2.freq*10);
                        }
                    });
                    // The list is published before the UI step so that initRecView looks the
                    // playing station up in the new list.
                    RadioService.fmListStations = sorted;

                    if (getActivity()!= null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // stations is the raw parse result. When it is null, parsing
                                // failed, so no adapter is built and fmListStations stays the
                                // empty list.
                                if (stations != null) {
                                    initRecView();
                                } else {
                                    Toast.makeText(getActivity(), R.string.error_nodata, Toast.LENGTH_LONG).show();
                                }
                                RadioApp.mainActivity.backButtonEnabled = true;
                            }
                        });
                }
            }
        };

        RadioApp.mainActivity.backButtonEnabled = false;
        HttpHelper.getRadioStations(String.valueOf(app.loadCurrentCity().getId()), callback);
    }

    /**
     * Builds a fresh adapter and vertical layout after each successful load. It then scrolls to
     * the playing station when that station is in the new list. Otherwise it cancels the
     * notification, stops the radio and clears RadioService.theStation.
     */
    private void initRecView() {
        fmListAdapter = new FMListAdapter();
        listView.setAdapter(fmListAdapter);

        RecyclerItemClickSupport.addTo(listView).setOnItemClickListener(new RecyclerItemClickSupport.OnItemClickListener() {
            public void onItemClicked(RecyclerView mRecyclerView, int i, View v) {
            }
        });

        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(llm);

        fmListAdapter.notifyDataSetChanged();
        int position =RadioApp.isListed(RadioService.theStation, RadioService.fmListStations);
        if (position >= 0)
            listView.scrollToPosition(position);

        if (RadioApp.isListed(RadioService.theStation, RadioService.fmListStations) == -1) {
            RadioApp.getInstance().cancelNotification();
            app.stopRadio();
            RadioService.theStation = null;
        }
    }


    /**
     * Mirrors the header logic of onResume for playback changes posted elsewhere. Unlike onResume,
     * the header click passes fmListStations itself rather than a copy.
     */
    @Subscribe
    public void onEvent(final EventRadioOtherControl event) {

        if (event.station != null && (event.station.state == RadioStation.State.PLAY || event.station.state == RadioStation.State.BUFF)) {
            currentStation.setText(event.station.name);
            Tools.showLikeState(app, likeStarButton);
            currentStation.setOnClickListener(new View.OnClickListener() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                public void onClick(View v) {
                    app.openStationActivity(event.station, RadioService.fmListStations);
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


    /**
     * Posts a form for the saved city to the radio endpoint with its own OkHttpClient, and reads
     * only the first returned station's tz. An empty list leaves the clock as it was, and a failed
     * call is ignored.
     */
    public void getTZ() {

        OkHttpClient client = new OkHttpClient();

        FormBody body = new FormBody.Builder()
                .add("city_id", String.valueOf(app.loadCurrentCity().getId()))
                .add("name", "")
                .add("jenre_id", "")
                .add("order", "name asc")
                .build();

        Request request = new Request.Builder()
                .url("https://streamhub.example/ajax/Radio/getRadios")
                .addHeader("Content-Type", "text/json; Charset=UTF-8")
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response)  {
                try {

                    String responseData = response.body().string();

                    final ArrayList<RadioStation> list = app.jsonGetRadios_Stations(responseData);

                    // getActivity is checked because the response can arrive after the fragment is
                    // detached.
                    if (list.size() > 0)
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @TargetApi(21)
                                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
                                @Override
                                public void run() {
                                    fragmentView.findViewById(R.id.textClock).setVisibility(View.VISIBLE);
                                    ((TextClock) fragmentView.findViewById(R.id.textClock)).setTimeZone(list.get(0).tz.replace("UTC", "GMT"));
                                }
                            });
                        }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
