/*
 * A search screen that downloads a city list and that city's radio stations from a remote service,
 * narrows them locally by typed name and by selected genre, and shows them in a letter-indexed
 * list with sticky headers. onCreateView wires the listeners and calls loadCitiesList, which
 * downloads the cities only when the shared list is empty and then calls loadCityStations. Each
 * station loader posts its parsed result to the UI thread, where updateStationsListView filters
 * the stations and rebuilds the adapter. The search text, city and genre live in static
 * RadioService fields, so they outlive this fragment, and onResume restores the field text from
 * them. Full-screen selector dialogs change the city, which starts a new download, or the genre,
 * which only refilters the stations already received.
 */
package ru.evlarix.evlarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.dubu.indexheaderrecyclerview.StickyRecyclerHeadersDecoration;
import com.rohit.recycleritemclicksupport.RecyclerItemClickSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;

import ru.evlarix.evlarix.MainActivity;
import ru.evlarix.evlarix.R;
import ru.evlarix.evlarix.RadioApp;
import ru.evlarix.evlarix.RadioService;
import ru.evlarix.evlarix.adapters.IndexedStationsAdapter;
import ru.evlarix.evlarix.adapters.SearchCityGenreSelectorAdapter;
import ru.evlarix.evlarix.adapters.SearchSelectorType;
import ru.evlarix.evlarix.data.Abroad;
import ru.evlarix.evlarix.data.CityGenre;
import ru.evlarix.evlarix.data.Config;
import ru.evlarix.evlarix.data.Constants;
import ru.evlarix.evlarix.data.RadioStation;
import ru.evlarix.evlarix.io.JSONHelper;
import ru.evlarix.evlarix.tools.Tools;
import ru.evlarix.evlarix.view.StyledTextView;

/**
 * Implements Tools.IndicesCallback so the side letter index, registered in onResume, can scroll
 * the station list through selectLetterIndex.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class SearchFragment extends Fragment implements Tools.IndicesCallback {
    /**
     * Holds the selector dialog that is currently open; each displayFullScreenDialog call replaces
     * it, and its close button or an item click dismisses it.
     */
    private Dialog dialog;

    /**
     * Unfiltered stations from the latest server response; each successful onResponse replaces the
     * whole list, and every filter pass starts again from it.
     */
    ArrayList<RadioStation> recievedStationsList = new ArrayList<>();
    /**
     * The filtered stations on screen. onResume checks the playing station against it and
     * selectLetterIndex scrolls within it, so it must match the adapter contents.
     */
    ArrayList<RadioStation> workingStationsList = new ArrayList<>();
    /**
     * A copy of RadioService.citiesList that feeds the city selector dialog.
     */
    ArrayList<CityGenre> workingCitiesList = new ArrayList<>();

    private RadioApp app;
    public View fragmentView;

    // sticky headers
    RecyclerView recyclerView;
    /**
     * Kept in a field so that updateStationsListView can remove the previous decoration before
     * adding a new one; otherwise every rebuild would add another header decoration.
     */
    StickyRecyclerHeadersDecoration headersDecor;
    IndexedStationsAdapter indexedStationsAdapter;

    EditText searchRequestField;
    ImageView searchButton;

    private MainActivity mainActivity;

    /**
     * Set by typing and by searches; after filtering it holds whether the filtered list has any
     * stations, which decides between the list and the empty message.
     */
    boolean mayShowList = false;
    /**
     * While true, showList does nothing, so the automatic first load never shows the empty
     * message; a search or opening a selector dialog clears it.
     */
    boolean firstLaunch = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.frg_search, container, false);
        app = RadioApp.getInstance();
        // The cast requires the host to be MainActivity; later code uses its toolbar, settings
        // button, genre loader and back-button flag.
        mainActivity = (MainActivity) getActivity();

        searchRequestField = (EditText) fragmentView.findViewById(R.id.searchRequestField);
        searchButton = (ImageView)fragmentView.findViewById(R.id.searchButton);
        searchButton.setAlpha(1.0f);
        searchButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.round_blue_40));

        // The font is read from assets on each onCreateView and applied to the field and the three
        // labels.
        Typeface latoFont = Typeface.createFromAsset(app.getAssets(), "fonts/lato-regular.ttf");
        searchRequestField.setTypeface(latoFont);
        ((TextView) fragmentView.findViewById(R.id.label_cities)).setTypeface(latoFont);
        ((TextView) fragmentView.findViewById(R.id.label_genres)).setTypeface(latoFont);
        ((TextView) fragmentView.findViewById(R.id.empty_view_message)).setTypeface(latoFont);

        searchRequestField.addTextChangedListener(new TextWatcher() {   // text field
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only flags that the list may be shown; typing does not filter by itself, because
                // filtering waits for Enter, the search button or a reload.
                mayShowList = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchRequestField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the keyboard for this field whenever focus moves away from it.
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        searchRequestField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Key listeners fire for both press and release, so checking ACTION_DOWN runs one
                // search per Enter press; returning true consumes the key so the field never
                // receives it.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) { // listen for enter - simulate search click
                    mayShowList = true; firstLaunch = false;
                    // Stored statically so the text survives fragment recreation and onResume can
                    // put it back in the field.
                    RadioService.searchRequest = searchRequestField.getText().toString();
                    startSearch();
                    Tools.hideSoftKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mayShowList = true; firstLaunch = false;
                RadioService.searchRequest = searchRequestField.getText().toString();
                startSearch();
                Tools.hideSoftKeyboard(getActivity());
            }
        });

        // click on cities container - close keyboard
        fragmentView.findViewById(R.id.city_genre_selector_block).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.hideSoftKeyboard(getActivity());
            }
        });

        // click on stations list - close keyboard
        fragmentView.findViewById(R.id.swipeContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.hideSoftKeyboard(getActivity());
            }
        });

        //// === cities select button ===
        fragmentView.findViewById(R.id.citySelector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayFullScreenDialog(Constants.CITY_DIALOG);
            }
        });

        //// === genre select button ===
        fragmentView.findViewById(R.id.genre_selector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayFullScreenDialog(Constants.GENRE_DIALOG);
            }
        });

        // === indices ===
        RelativeLayout indices = (RelativeLayout) fragmentView.findViewById(R.id.indices); // add indices layout
        // Tools builds the letter index strip; taps on it come back through selectLetterIndex once
        // this fragment is registered in onResume.
        indices.addView(Tools.getIndicesView(getActivity()));

        // auto load cities
        mayShowList = false;
        // Both downloads finish asynchronously after this method returns; any exception thrown
        // here is only logged so that the view is still returned.
        try {
            loadCitiesList();   // -> will load stations here too
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Theme resources are read from Config on every resume, so a theme change made on another
        // screen shows when the user comes back here.
        RadioApp.currentMediaType = Constants.MEDIA_SEARCH;

        fragmentView.findViewById(R.id.container).setBackground(ContextCompat.getDrawable(getActivity(), Config.resBackground));
        fragmentView.findViewById(R.id.divider_1).setBackgroundColor(ContextCompat.getColor(getActivity(), Config.resColor));
        fragmentView.findViewById(R.id.divider_2).setBackgroundColor(ContextCompat.getColor(getActivity(), Config.resColor));
        fragmentView.findViewById(R.id.fm_grid_top_divider).setBackgroundColor(ContextCompat.getColor(getActivity(), Config.resColor));
        fragmentView.findViewById(R.id.divider_4).setBackgroundColor(ContextCompat.getColor(getActivity(), Config.resColor));

        ((TextView) fragmentView.findViewById(R.id.empty_view_message)).setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));
        searchRequestField.setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));
        searchRequestField.setHintTextColor(ContextCompat.getColor(getActivity(), Config.resColor));
        ((TextView) fragmentView.findViewById(R.id.label_genres)).setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));
        ((TextView) fragmentView.findViewById(R.id.label_cities)).setTextColor(ContextCompat.getColor(getActivity(), Config.resColor));
        ((ImageView) fragmentView.findViewById(R.id.markdown_station)).setImageDrawable(ContextCompat.getDrawable(getActivity(), Config.iconMarkdown[Config.activeIndex]));
        ((ImageView) fragmentView.findViewById(R.id.markdown_genre)).setImageDrawable(ContextCompat.getDrawable(getActivity(), Config.iconMarkdown[Config.activeIndex]));

        // Registration happens on resume, so letter taps reach the fragment that is currently on
        // screen.
        Tools.registerIndicesCallback(this);
        mainActivity.setToolbarTitle(R.string.title_search, true);
        mainActivity.settingsButton.setVisibility(View.GONE);

        // isListed returns -1 when the current station is not in the filtered list; playback and
        // its notification are then stopped. The list fills asynchronously, so while it is still
        // empty any playing station counts as unlisted.
        if(RadioApp.isListed(RadioService.theStation, workingStationsList) == -1) {
            RadioApp.getInstance().cancelNotification();
            app.stopRadio();
            RadioService.theStation = null;
        }

        // Restores the last search text kept in RadioService.
        if(!RadioService.searchRequest.isEmpty())
            searchRequestField.setText(RadioService.searchRequest);

        // Another screen can set RadioService.startSearch to request a search here on return;
        // startSearch clears the flag, so the request runs once.
        if(RadioService.startSearch) {
            Log.d("---", "search fired");
            startSearch();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Tools.hideSoftKeyboard(getActivity());
    }

    public void startSearch() {
        // Cleared first so that a later onResume does not repeat this search.
        RadioService.startSearch = false;
        mayShowList = true; firstLaunch = false;
        // The labels are refreshed from the stored ids, because the ids may have been changed
        // outside this fragment.
        setCityName(Tools.getCityNameById(RadioService.searchCity));
        setGenreName(Tools.getGenreNameById(RadioService.searchGenre));
        Tools.hideSoftKeyboard(getActivity());
        // The server request selects only the city; the genre filter and the typed text are
        // applied locally in updateStationsListView when the response arrives.
        searchStationsByParams(RadioService.searchCity,
                RadioService.searchGenre,
                "comedy");
    }

    void showList(boolean show) {
        // On the first automatic load the visibility of the list and the empty message is left
        // unchanged.
        if(firstLaunch) return;
        if(show) {
            fragmentView.findViewById(R.id.empty_view_message).setVisibility(View.INVISIBLE);
            fragmentView.findViewById(R.id.swipeContainer).setVisibility(View.VISIBLE);
        } else {
            fragmentView.findViewById(R.id.empty_view_message).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.swipeContainer).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Scans the entries linearly and returns the key of the first value equal to the given one,
     * using Objects.equals so null values compare without throwing; returns null when nothing
     * matches. With duplicate values, which key is returned depends on the map's iteration order.
     */
    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    void updateStationsListView() {
        // The working list starts as the same list object as the received one, not a copy; each
        // filter below returns a new list and leaves the received list unchanged.
        workingStationsList = recievedStationsList;

        // Only a non-empty field filters by name; the text is saved statically so it persists. For
        // example, "rock" keeps a station named "Classic Rock FM".
        if(searchRequestField.length() > 0) {	// search request filter
            RadioService.searchRequest = ((EditText) fragmentView.findViewById(R.id.searchRequestField)).getText().toString();
            workingStationsList = findStations(RadioService.searchRequest, workingStationsList);
        } else
            workingStationsList = recievedStationsList;

        // genres filter
        workingStationsList = app.filterByGenre(workingStationsList, RadioService.searchGenre);

        // foreign stations - mark with their country
        ArrayList<RadioStation> stationsWithCountry = new ArrayList<>();
        Integer countryKey;
        // Each station whose cityName is a value in Abroad.names gets that map key as its country.
        // These are the same objects held in the received list, so the field also stays set there;
        // stations that do not match are kept unchanged.
        for (RadioStation s : workingStationsList) {
            countryKey = getKeyByValue(Abroad.names, s.cityName);
            if(countryKey != null) {
                Log.d("---", Abroad.names.get(countryKey));
                Log.d("---", "-------------------");
                s.country = countryKey;
            }
            stationsWithCountry.add(s);
        }
        workingStationsList = stationsWithCountry;

        // An empty filter result switches to the empty message, unless firstLaunch still blocks
        // showList.
        mayShowList = workingStationsList.size() > 0;
        showList(mayShowList);

        recyclerView = (RecyclerView) fragmentView.findViewById(R.id.list_view);
        // Removes the decoration from the previous rebuild before a new adapter and decoration are
        // attached.
        recyclerView.removeItemDecoration(headersDecor);
        indexedStationsAdapter = new IndexedStationsAdapter(getActivity(), workingStationsList);
        // A separate list object, so later reassignments of workingStationsList leave the shared
        // copy unchanged; the station objects inside are shared.
        RadioService.selectedList = new ArrayList<RadioStation>(workingStationsList);

        // Section letters are computed from the filtered stations and given to the adapter, which
        // uses them for the sticky headers.
        String[] nameIndexes = Tools.getNameIndexes(workingStationsList);
        showList(mayShowList);
        indexedStationsAdapter.addAll(nameIndexes);
        recyclerView.setAdapter(indexedStationsAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        headersDecor = new StickyRecyclerHeadersDecoration(indexedStationsAdapter);
        recyclerView.addItemDecoration(headersDecor);

        // Sticky headers cache their positions, so any data change on the adapter has to
        // invalidate them, or the headers would be drawn in stale places.
        indexedStationsAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });
    }

    /**
     * Matches are case-insensitive substrings because both sides are upper-cased in the default
     * locale. An empty search string matches every station, and the order of whereToSearch is
     * kept.
     */
    ArrayList<RadioStation> findStations(String searchString, ArrayList<RadioStation> whereToSearch) {
        ArrayList<RadioStation> results = new ArrayList<RadioStation>();
        for(RadioStation station : whereToSearch)
            if(station.name.toUpperCase().contains(searchString.toUpperCase()))
                results.add(station);

        return results;
    }

    public void hideKeyboard(View view) {
        // Uses the given view's window token, so the view must still be attached to a window.
        InputMethodManager inputMethodManager =(InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void searchStationsByParams(int cityId, int jenreId, String name) {
        getActivity().runOnUiThread(new Runnable() {        // show progress indicator
            @Override
            public void run() {
                fragmentView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
            }
        });

        OkHttpClient client = new OkHttpClient();
        // An empty city_id is sent for Constants.ALL_STATIONS, and the stored
        // RadioService.searchCity otherwise; name and jenre_id are always empty, and the server is
        // asked to sort by name.
        RequestBody formBody = new FormBody.Builder()
                .add("city_id", cityId == Constants.ALL_STATIONS ? "" : String.valueOf(RadioService.searchCity))
                .add("name", "")
                .add("jenre_id", "")
                .add("order", "name asc")
                .build();
        Request request = new Request.Builder()
                .url("https://evlarix.ru/ajax/" + "Radio/getRadios")
                .addHeader("Content-Type", "text/json; Charset=UTF-8")
                .post(formBody)
                .build();

        // enqueue returns at once, and OkHttp runs both callbacks on a background thread, which is
        // why every view change inside them is posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();

                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragmentView.findViewById(R.id.loading_indicator).setVisibility(View.INVISIBLE);
                            Toast.makeText(getActivity(), R.string.error_get_cities, Toast.LENGTH_LONG).show();
                        }
                    });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // If reading the body fails, the previous received list is kept, and the list
                // below is still rebuilt from it.
                try {
                    String responseData = response.body().string();
                    recievedStationsList = app.jsonGetRadios_Stations(responseData);
                    Log.d("---", "found stations " + recievedStationsList.size());
                } catch (IOException e) {
                    // getting stations failed
                    e.printStackTrace();
                }

                // OkHttp callbacks run on a background thread, so every view change is posted to
                // the UI thread, unless the fragment has left its activity meanwhile.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragmentView.findViewById(R.id.loading_indicator).setVisibility(View.INVISIBLE);
                        updateStationsListView();
                    }
                });
            }
        });
    }

    /**
     * Starts a genre load through MainActivity along with this city's stations, so the genre
     * dialog has data to show.
     */
    public void loadCityStations() {
        mainActivity.loadGenresList();

        // The city is read once for the request below; the all-stations id 100500 sends no city.
        final int cityId = RadioService.searchCity;

        if(getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {        // show progress indicator
                @Override
                public void run() {
                    fragmentView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
                }
            });

        OkHttpClient client = new OkHttpClient();

        RequestBody formBody = new FormBody.Builder()
                .add("city_id", cityId == Constants.ALL_STATIONS ? "" : String.valueOf(cityId))
                .add("name", "")
                .add("jenre_id", "")
                .add("order", "name asc")
                .build();
        Request request = new Request.Builder()
                .url("https://evlarix.ru/ajax/" + "Radio/getRadios")
                .addHeader("Content-Type", "text/json; Charset=UTF-8")
                .post(formBody)
                .build();

        // The back button stays disabled while the request is in flight; both callbacks enable it
        // again inside their UI-thread runnables.
        mainActivity.backButtonEnabled = false;
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();

                if(getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragmentView.findViewById(R.id.loading_indicator).setVisibility(View.INVISIBLE);
                            Toast.makeText(getActivity(), R.string.error_get_cities, Toast.LENGTH_LONG).show();
                            mainActivity.backButtonEnabled = true;
                        }
                    });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    String responseData = response.body().string();
                    recievedStationsList = app.jsonGetRadios_Stations(responseData);
                } catch (IOException e) {
                    // getting stations failed
                    e.printStackTrace();
                }

                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragmentView.findViewById(R.id.loading_indicator).setVisibility(View.INVISIBLE);
                        updateStationsListView();
                        mainActivity.backButtonEnabled = true;
                    }
                });

            }

        });
    }

    /**
     * RadioService.citiesList is static, so the cities are downloaded only while that list is
     * empty; both branches end by loading the current city's stations.
     */
    public void loadCitiesList() {
        // if cities list empty - download it

        if(RadioService.citiesList.isEmpty()) {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url("https://evlarix.ru/ajax/" + "Radio/getCities")
                    .addHeader("Content-Type", "text/json; Charset=UTF-8")
                    .build();

            okhttp3.Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    e.printStackTrace();
                    if(getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), R.string.error_get_cities, Toast.LENGTH_LONG).show();
                            }
                        });
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // A non-2xx reply closes the response to free the connection and shows the
                    // error toast; no station load follows.
                    if (!response.isSuccessful()) {
                        response.close();
                        if(getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), R.string.error_get_cities, Toast.LENGTH_LONG).show();
                                }
                            });
                    } else {
                        String responseData = response.body().string();
                        try {
                            // globally stored cities list
                            RadioService.citiesList = JSONHelper.jsonParseCities(responseData);
                            workingCitiesList = new ArrayList<>(RadioService.citiesList);

                            // Runs on the OkHttp thread; loadCityStations posts its own view
                            // changes to the UI thread.
                            loadCityStations();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        setCityName(Tools.getCityNameById(RadioService.searchCity));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            // A parse failure is only logged; since it throws before
                            // loadCityStations, no stations are requested.
                            Log.d("---", e.getLocalizedMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {    // use previously loaded list
            try {
                // Cached branch: runs synchronously on the calling thread, which is the UI thread
                // when called from onCreateView.
                workingCitiesList = new ArrayList<>(RadioService.citiesList);
                setCityName(Tools.getCityNameById(RadioService.searchCity));
                loadCityStations();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void setCityName(String name) {
        ((TextView) fragmentView.findViewById(R.id.label_cities)).setText(name);
    }

    void setGenreName(String name) {
        ((TextView) fragmentView.findViewById(R.id.label_genres)).setText(name);
    }

    /**
     * Undoes the white status bar and dark icons set by makeDialogFullScreen; clearing the system
     * UI flags removes the light-status-bar flag. This applies only on API 23 and above, as does
     * the change it reverses.
     */
    private void makeStatusBarDefault() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));

            View decorView = window.getDecorView();
            if (decorView != null)
                decorView.setSystemUiVisibility(0);
        }
    }

    /**
     * Builds a new dialog on each call. The mode picks the list: choosing a genre refilters the
     * stations already received without a request, while choosing a city downloads that city's
     * stations.
     */
    public void displayFullScreenDialog(int mode) {
        dialog = new Dialog(getActivity(), R.style.DialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_search_select);

        makeDialogFullScreen(dialog);

        StyledTextView genreTitle = (StyledTextView)dialog.findViewById(R.id.genre_title);

        TextView closeButton = (TextView) dialog.findViewById(R.id.close_button);
        closeButton.setPaintFlags(closeButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                makeStatusBarDefault();
            }
        });

        final RecyclerView selectorList = (RecyclerView) dialog.findViewById(R.id.selector_list);
        selectorList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Opening a selector counts as user action, so the showList calls made after a selection
        // take effect.
        firstLaunch = false;

        switch(mode) {
            case Constants.GENRE_DIALOG: {
                genreTitle.setText("Жанр");
                final SearchCityGenreSelectorAdapter genresAdapter = new SearchCityGenreSelectorAdapter(getActivity(),
                        RadioService.genresList,
                        RadioService.searchGenre,
                        SearchSelectorType.genres);

                Log.d("---", " + " + RadioService.genresList);
                selectorList.setAdapter(genresAdapter);

                RecyclerItemClickSupport.addTo(selectorList).setOnItemClickListener(new RecyclerItemClickSupport.OnItemClickListener() {
                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                        genresAdapter.makeViewSelected(v);

                        // The position is mapped back to the genre id through the adapter, and
                        // that id is stored statically for later filtering.
                        RadioService.searchGenre = genresAdapter.getDataItem(position).getId();
                        setGenreName(Tools.getGenreNameById(RadioService.searchGenre));
                        dialog.dismiss();

                        makeStatusBarDefault();
                        // Only a local refilter of the received stations, because the server
                        // request does not depend on the genre.
                        updateStationsListView();
                    }
                });
            }
            break;
            case Constants.CITY_DIALOG: {
                genreTitle.setText("Город");
                final SearchCityGenreSelectorAdapter citiesAdapter = new SearchCityGenreSelectorAdapter(getActivity(),
                        workingCitiesList,
                        RadioService.searchCity,
                        SearchSelectorType.cities);

                selectorList.setAdapter(citiesAdapter);

                RecyclerItemClickSupport.addTo(selectorList).setOnItemClickListener(new RecyclerItemClickSupport.OnItemClickListener() {
                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                        citiesAdapter.makeViewSelected(v);

                        RadioService.searchCity = citiesAdapter.getDataItem(position).getId();
                        Log.d("---", "selected " + RadioService.searchCity);

                        setCityName(Tools.getCityNameById(RadioService.searchCity));
                        dialog.dismiss();

                        makeStatusBarDefault();

                        // A city change needs new data from the server, unlike a genre change.
                        loadCityStations();
                    }
                });
            }
            break;
        }

        dialog.show();
    }

    /**
     * Sizes the dialog to the display size reported by getDefaultDisplay, and on API 23 and above
     * gives the activity a white status bar with dark icons to match it.
     */
    private void makeDialogFullScreen(Dialog dialog) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Copying the dialog's current attributes first and then overriding only the width and
        // height keeps its other window settings unchanged.
        lp.width = size.x;
        lp.height = size.y;
        dialog.getWindow().setAttributes(lp);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.WHITE);

            View decorView = window.getDecorView();
            if (decorView != null)
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); // makes status bar icons dark
        }
    }

    @Override
    public void selectLetterIndex(String letter) {
        // Jumps to the position that Tools.getLetterIndex gives for the first character of the
        // tapped index letter. The letter must not be empty, or charAt(0) throws. Before the first
        // station list has been shown there is no list to scroll.
        if (recyclerView == null) return;
        recyclerView.scrollToPosition(Tools.getLetterIndex(letter.charAt(0), workingStationsList));
    }
}
