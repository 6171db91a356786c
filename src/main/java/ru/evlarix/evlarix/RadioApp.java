package ru.evlarix.evlarix;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.evlarix.evlarix.data.CityGenre;
import ru.evlarix.evlarix.data.Constants;
import ru.evlarix.evlarix.data.RadioStation;
import ru.evlarix.evlarix.database.DBHelper;
import ru.evlarix.evlarix.database.DBQueryManager;
import ru.evlarix.evlarix.io.HttpHelper;
import ru.evlarix.evlarix.io.JSONHelper;
import ru.evlarix.evlarix.tools.Tools;

/**
 * Приложение: состояние экранов, текущие станция, город и жанр, избранное и история,
 * управление RadioService
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RadioApp extends Application {
    private static final String LOG_TAG = "LOG_TAG_" + RadioApp.class.getSimpleName();

    /**
     * Set in onCreate; the static getters return null before the application is created.
     */
    public static RadioApp instance;
    public static MainActivity mainActivity;

    /** Constants.MEDIA_* */
    public static int currentMediaType = 0;
    /** last of FM, internet, abroad (0, 1, 2) */
    public static int lastMediaType = 0;
    /** grid (0) or list (1) for each media type */
    public static int currentFMType = 0;
    public static int currentInetType = 0;
    public static int currentAbroadType = 0;
    /** choice made in MenuActivity, read by MainActivity.onActivityResult */
    public static int selectedMenuItem = Constants.MENU_NO_ITEM_SELECTED;

    public boolean stationActivityOpened = false;

    private DBHelper dbHelper;
    private Picasso picasso;
    /** RadioService.stop needs a player that has played, so STOP is sent only after a PLAY */
    private boolean radioStarted = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance and getContext work for everything started from here on.
        instance = this;

        // Ads are loaded once, so MainRadioPlayer finds its audio ad before the first station.
        HttpHelper.newAsyncRequest(Constants.URL_ADVERTISING, new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A failed ad request is only logged and not repeated here.
                Log.d(LOG_TAG, "advertising: " + e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // A non-successful answer is dropped without parsing.
                if (response.isSuccessful()) {
                    JSONHelper.parseAds(response.body().string(), LOG_TAG);
                }
            }
        });
    }

    public static RadioApp getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * synchronized so that callers on several threads share one DBHelper instead of each creating
     * its own.
     */
    public synchronized DBHelper getDbHelperInstance() {
        if (dbHelper == null) {
            dbHelper = new DBHelper(this);
        }
        return dbHelper;
    }

    /**
     * synchronized for the same reason: one Picasso for the whole app.
     */
    public synchronized Picasso getPicassoInstance() {
        if (picasso == null) {
            picasso = new Picasso.Builder(this)
                    .indicatorsEnabled(Constants.SHOW_PICASSO_INDICATORS)
                    .build();
        }
        return picasso;
    }

    // ------------------------------------------------------------------ station, city, genre

    public RadioStation getCurrentStation() {
        return RadioService.theStation;
    }

    public void setCurrentStation(RadioStation station) {
        RadioService.theStation = station;
    }

    public CityGenre getCurrentGenre() {
        return RadioService.currentGenre;
    }

    public void setCurrentGenre(CityGenre genre) {
        RadioService.currentGenre = genre;
    }

    /**
     * The city flagged in table_city; before any choice, the first loaded city, then flagged so it
     * stays current when the city adapters re-sort the list. Never null, and RadioService.theCity
     * is set to it.
     */
    public CityGenre loadCurrentCity() {
        CityGenre city = getDbHelperInstance().query().getCurrentCity();
        if (city == null && RadioService.citiesList != null && RadioService.citiesList.size() > 0) {
            city = RadioService.citiesList.get(0);
            setCurrentCity(city);
        }
        // Nothing flagged and no cities loaded: a placeholder with id 0 keeps the result non-null.
        if (city == null) {
            city = new CityGenre(0, "");
        }
        RadioService.theCity = city;
        return city;
    }

    /**
     * Makes the city the only one flagged in table_city.
     */
    public void setCurrentCity(CityGenre city) {
        DBQueryManager query = getDbHelperInstance().query();
        CityGenre prevCity = query.getCurrentCity();
        // The old row is unflagged first, so at most one city stays checked.
        if (prevCity != null) {
            prevCity.setChecked(false);
            query.saveCity(prevCity);
        }
        // A new checked copy is saved, so the caller's object keeps its own flag.
        query.saveCity(new CityGenre(city.getId(), city.getName(), true));
        // theCity gets the caller's object, not the flagged copy, so its isChecked may still be
        // false.
        RadioService.theCity = city;
    }

    // ------------------------------------------------------------------ favourites and history

    public void loadFavStations(Context context) {
        // The favourites are ordered by station name.
        ArrayList<RadioStation> stations = getDbHelperInstance().query().readStationsFromTable(
                DBHelper.TABLE_NAME_LIKED_STATIONS, -1, DBHelper.STATION_NAME, false, true, getCurrentStation());
        // A null result becomes an empty list, so favStations is never null after loading.
        RadioService.favStations = stations == null ? new ArrayList<RadioStation>() : stations;
    }

    /**
     * Reads the history, newest first, unless it is already in memory. The table has no play
     * time, so stations read back count as played now.
     */
    public void loadRecentStations(Context context) {
        if (RadioService.recentStations.size() > 0) return;
        ArrayList<RadioStation> stations = getDbHelperInstance().query().readStationsFromTable(
                DBHelper.TABLE_NAME_LAST_STATIONS, -1, DBHelper.ID, true, false, getCurrentStation());
        if (stations != null) {
            for (RadioStation station : stations) {
                // Every station gets the same timestamp, so lastPlayed cannot tell them apart;
                // only the list order keeps the play order.
                station.lastPlayed = Tools.getTimeStamp();
            }
            RadioService.recentStations = stations;
        }
    }

    /**
     * Rewrites last_station from RadioService.recentStations, oldest first, so the row order is
     * the play order.
     */
    public static void storeRecentStations() {
        // The table is emptied and refilled with one insert per station, so its rows match
        // recentStations after the loop.
        SQLiteDatabase db = instance.getDbHelperInstance().getWritableDatabase();
        db.delete(DBHelper.TABLE_NAME_LAST_STATIONS, null, null);
        // Walked from the end because recentStations is newest first; e.g. [C, B, A] is inserted
        // as A, B, C.
        for (int i = RadioService.recentStations.size() - 1; i >= 0; i--) {
            RadioStation station = RadioService.recentStations.get(i);
            ContentValues values = stationValues(station);
            // History rows keep the station id in STATION_ID; the liked table keys it by ID
            // instead.
            values.put(DBHelper.STATION_ID, station.id);
            db.insert(DBHelper.TABLE_NAME_LAST_STATIONS, null, values);
        }
    }

    public static boolean isStationFav(RadioStation station) {
        return isListed(station, RadioService.favStations) != -1;
    }

    /**
     * Adds the station to or removes it from the favourites and liked_station; repeating a call
     * changes nothing.
     */
    public static void setStationFav(Context context, RadioStation station, boolean fav) {
        // A null station is ignored; the liked flag is set on the object before the list and table
        // change.
        if (station == null) return;
        station.liked = fav;
        SQLiteDatabase db = instance.getDbHelperInstance().getWritableDatabase();
        int index = isListed(station, RadioService.favStations);
        if (fav) {
            // Added only when absent, so favStations holds each id once.
            if (index == -1) {
                RadioService.favStations.add(station);
            }
            ContentValues values = stationValues(station);
            values.put(DBHelper.ID, station.id);
            // CONFLICT_REPLACE lets a repeated call overwrite the row with the same ID instead of
            // failing.
            db.insertWithOnConflict(DBHelper.TABLE_NAME_LIKED_STATIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            if (index != -1) {
                RadioService.favStations.remove(index);
            }
            // Deleting a row that is not there changes nothing, so a repeated removal is harmless.
            db.delete(DBHelper.TABLE_NAME_LIKED_STATIONS, DBHelper.ID + " = ?", new String[]{String.valueOf(station.id)});
        }
    }

    /**
     * Station columns as the station tables hold them; genres in the {"jenres":[{"id": N}]} text
     * that DBQueryManager reads and filters on.
     */
    private static ContentValues stationValues(RadioStation station) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.STATION_NAME, station.name);
        values.put(DBHelper.CITY_ID, station.cityId);
        values.put(DBHelper.STATION_URL_STREAM, station.stream);
        values.put(DBHelper.STATION_FREQ, station.freq);
        values.put(DBHelper.STATION_SMALL_ICON, station.icon);
        // The same icon goes to both columns; no separate small icon is kept.
        values.put(DBHelper.STATION_ORIGIN_ICON, station.icon);
        StringBuilder genres = new StringBuilder("{\"jenres\":[");
        // E.g. genres {3, 7} give {"jenres":[{"id": 3},{"id": 7}]}; an empty array gives
        // {"jenres":[]}.
        for (int i = 0; i < station.genres.length; i++) {
            if (i > 0) genres.append(",");
            genres.append("{\"id\": ").append(station.genres[i]).append("}");
        }
        genres.append("]}");
        values.put(DBHelper.STATION_GENRES, genres.toString());
        return values;
    }

    /**
     * Position in the list of the station with the same id, or -1.
     */
    public static int isListed(RadioStation station, ArrayList<RadioStation> list) {
        if (station == null || list == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            // Matched by id, not by object, so a freshly parsed copy of a station still finds its
            // entry.
            if (list.get(i).id == station.id) return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ playback

    /**
     * Makes the station current, puts it first in the history and asks RadioService to play it.
     */
    public void playRadio(RadioStation station) {
        if (station == null) return;
        // RadioService plays theStation, so it is set before the service is called.
        RadioService.theStation = station;

        // In seconds, as Tools.getTimeStamp returns.
        station.lastPlayed = Tools.getTimeStamp();
        int index = isListed(station, RadioService.recentStations);
        // Removed first so a replayed station moves to the front instead of appearing twice; e.g.
        // [B, A] and playing A gives [A, B].
        if (index != -1) {
            RadioService.recentStations.remove(index);
        }
        RadioService.recentStations.add(0, station);
        // The whole history table is rewritten on every play.
        storeRecentStations();

        // Never reset in this class, so every stopRadio after the first play sends STOP.
        radioStarted = true;
        Intent intent = new Intent(this, RadioService.class);
        intent.setAction(RadioService.SERVICE_ACTION_PLAY);
        intent.putExtra(RadioService.SERVICE_EXTRA_STATION_ID, station.id);
        startService(intent);
    }

    public void stopRadio() {
        if (!radioStarted) return;
        Intent intent = new Intent(this, RadioService.class);
        intent.setAction(RadioService.SERVICE_ACTION_STOP);
        startService(intent);
    }

    /**
     * Next station of RadioService.selectedList; nothing after the last one.
     */
    public void playNext() {
        // If theStation is not in the list, index is -1 and the first station plays.
        int index = isListed(RadioService.theStation, RadioService.selectedList);
        if (index + 1 < RadioService.selectedList.size()) {
            playRadio(RadioService.selectedList.get(index + 1));
        }
    }

    /**
     * Previous station of RadioService.selectedList; nothing before the first one.
     */
    public void playPrev() {
        int index = isListed(RadioService.theStation, RadioService.selectedList);
        // A station not in the list gives -1, so nothing plays.
        if (index > 0) {
            playRadio(RadioService.selectedList.get(index - 1));
        }
    }

    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(RadioService.NOTIFICATION_ID);
    }

    /**
     * StationActivity shows RadioService.theStation within RadioService.selectedList, so the list
     * is copied there before the screen opens.
     */
    public void openStationActivity(RadioStation station, ArrayList<RadioStation> list) {
        // A copy, so later changes to the caller's list do not move what StationActivity shows.
        RadioService.selectedList = list == null ? new ArrayList<RadioStation>() : new ArrayList<>(list);
        Intent intent = new Intent(this, StationActivity.class);
        // NEW_TASK is required because the activity is started from the Application, not from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // ------------------------------------------------------------------ station lists

    public ArrayList<RadioStation> getActiveList() {
        return RadioService.selectedList;
    }

    /**
     * Stations of the genre; genre 0 keeps all.
     */
    public ArrayList<RadioStation> filterByGenre(ArrayList<RadioStation> stations, int genreId) {
        ArrayList<RadioStation> filtered = new ArrayList<>();
        if (stations == null) return filtered;
        for (RadioStation station : stations) {
            if (station.inGenre(genreId)) filtered.add(station);
        }
        return filtered;
    }

    /**
     * Stations of the current genre.
     */
    public ArrayList<RadioStation> filterBySelectedGenre(ArrayList<RadioStation> stations) {
        ArrayList<RadioStation> filtered = new ArrayList<>();
        if (stations == null) return filtered;
        for (RadioStation station : stations) {
            if (station.inSelectedGenre()) filtered.add(station);
        }
        return filtered;
    }

    /**
     * Parses the getRadios answer: DATA.radios as in getCityData, each with its city ("city",
     * "city_id") and time zone ("timezone", e.g. "UTC+3"). A station that fails to parse is
     * skipped; never returns null.
     */
    public ArrayList<RadioStation> jsonGetRadios_Stations(String jsonString) {
        ArrayList<RadioStation> list = new ArrayList<>();
        JSONArray radios;
        try {
            // Unparsable text or a missing DATA or radios returns the empty list.
            radios = new JSONObject(jsonString).getJSONObject("DATA").getJSONArray("radios");
        } catch (JSONException | NullPointerException e) {
            Log.d(LOG_TAG, "jsonGetRadios_Stations " + e);
            return list;
        }

        // Read once, so every parsed copy of the playing station takes over its state.
        RadioStation loadedStation = getCurrentStation();

        for (int i = 0; i < radios.length(); i++) {
            try {
                JSONObject radio = radios.getJSONObject(i);

                JSONArray genres_json = radio.getJSONArray("jenres");
                int[] genres_array;
                // A station without genres is given genre 0.
                if (genres_json.length() == 0) {
                    genres_array = new int[]{0};
                } else {
                    genres_array = new int[genres_json.length()];
                    for (int j = 0; j < genres_json.length(); j++)
                        genres_array[j] = genres_json.optInt(j);
                }

                // id, name, url_audio and image.original are required and a missing one skips the
                // station; city_id and fm_radio default to 0, city and timezone to "".
                RadioStation tempStation = new RadioStation(
                        radio.getInt("id"),
                        radio.optInt("city_id"),
                        radio.getString("name"),
                        radio.getString("url_audio"),
                        (float) radio.optDouble("fm_radio", 0),
                        "https://stations.example" + radio.getJSONObject("image").getString("original"),
                        genres_array,
                        radio.optString("city"),
                        radio.optString("timezone"));
                tempStation.sortName = radio.optString("sortname");

                // One database lookup for each parsed station.
                tempStation.liked = getDbHelperInstance().query().isItemExistInDB(DBHelper.TABLE_NAME_LIKED_STATIONS, DBHelper.ID, String.valueOf(tempStation.id));

                if (loadedStation != null && loadedStation.id == tempStation.id) {
                    tempStation.setState(loadedStation.state);
                } else {
                    tempStation.setStateEnabled();
                }
                list.add(tempStation);
            } catch (JSONException | NumberFormatException e) {
                Log.d(LOG_TAG, "jsonGetRadios_Stations " + e);
            }
        }
        return list;
    }
}
