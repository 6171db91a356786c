/*
 * Turns server JSON into RadioStation lists, CityGenre lists and advertising banners. Each station
 * gets its liked flag from the liked-stations table and, when its id matches, the playback state
 * of the station currently loaded. Most responses wrap their payload in a DATA key, while the
 * countries response is a bare array. Failures are handled per method: some return null, some
 * return what was parsed before the error, parseGenres returns a status string, and parseJsonCity
 * and jsonParseCities let JSONException reach the caller. Methods that save to the database while
 * parsing keep the rows written before a failure.
 */
package ru.evlarix.evlarix.io;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.evlarix.evlarix.RadioApp;
import ru.evlarix.evlarix.RadioService;
import ru.evlarix.evlarix.data.Advertising;
import ru.evlarix.evlarix.data.CityGenre;
import ru.evlarix.evlarix.data.Constants;
import ru.evlarix.evlarix.data.RadioStation;
import ru.evlarix.evlarix.database.DBHelper;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class JSONHelper {
    @SuppressLint("StaticFieldLeak")
    private static JSONHelper instance;

    /**
     * The constructor stores itself in the static field and does not keep the Context, so the
     * first newInstance call creates the object and later calls return that same one.
     */
    private JSONHelper(Context context) {
        instance = this;
    }

    public static JSONHelper newInstance(Context context) {
        if (instance == null) {
            return new JSONHelper(context);
        } else {
            return instance;
        }
    }

    /**
     * Expects a DATA object holding a radios array. Each entry has id, name, url_audio, a numeric
     * fm_radio, an image object whose original path is appended to URL_INDEX, a jenres array and
     * an optional sortname. City id and name come from RadioService.theCity, which must be set
     * first or a NullPointerException ends parsing. Any JSONException or NullPointerException
     * discards everything parsed and returns null, so callers must handle null.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static ArrayList<RadioStation> parseJsonRadios(String jsonString) {
        JSONObject dataJsonObj;
        JSONArray radios;
        JSONObject radio;
        ArrayList<RadioStation> list = new ArrayList<>();
        try {
            dataJsonObj = new JSONObject(jsonString);
            radios = dataJsonObj.getJSONObject("DATA").getJSONArray("radios");

            RadioStation loadedStation = RadioApp.instance.getCurrentStation();

            for (int i = 0; i < radios.length(); i++) {
                radio = radios.getJSONObject(i);
                JSONObject img = radio.getJSONObject("image");

                JSONArray genres_json = radio.getJSONArray("jenres");
                int[] genres_array;
                // A station with no genres gets the single genre 0, e.g. an empty jenres array
                // becomes {0}, so the array is never empty.
                if(genres_json.length() == 0){
                    genres_array = new int[]{0};
                }else {
                    genres_array = new int[genres_json.length()];
                    // optInt yields 0 for an entry that is not a number instead of throwing.
                    for (int j = 0; j < genres_json.length(); j++)
                        genres_array[j] = genres_json.optInt(j);
                }

                String sortName = "";
                // A missing sortname stays as the empty string.
                if(radio.has("sortname"))
                    sortName = radio.getString("sortname");
                RadioStation tempStation = new RadioStation(
                        radio.getInt("id"),
                        RadioService.theCity.getId(),
                        RadioService.theCity.getName(),
                        radio.getString("name"),
                        sortName,
                        radio.getString("url_audio"),
                        (float) radio.getDouble("fm_radio"),
                        Constants.URL_INDEX + img.getString("original"),
                        genres_array);

                // liked is true when the station's id is in the liked-stations table; this costs
                // one database query per station.
                tempStation.liked = RadioApp.instance.getDbHelperInstance().query().isItemExistInDB(DBHelper.TABLE_NAME_LIKED_STATIONS, DBHelper.ID, String.valueOf(tempStation.id));

                // Only the station with the same id as the currently loaded one inherits that
                // station's state; every other station, and all of them when nothing is loaded, is
                // reset to enabled.
                if (loadedStation != null) {
                    if (loadedStation.id == tempStation.id) {
                        tempStation.setState(loadedStation.state);
                    } else {
                        tempStation.setStateEnabled();
                    }
                }else{
                    tempStation.setStateEnabled();
                }
                list.add(tempStation);
            }
        } catch (JSONException | NullPointerException e) {
            Log.d("---", e.getLocalizedMessage());
            list = null;
        }
        return list;
    }

    /**
     * Reads the same layout as parseJsonRadios but for internet stations: the frequency is fixed
     * at 0, the city name is left empty and the city id comes from loadCurrentCity. Each station
     * is also written to the internet-stations cache table as soon as it is parsed.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ArrayList<RadioStation> parseJsonInternetRadios(String jsonString, RadioApp appInstance, String LOG_TAG) {
        JSONObject dataJsonObj;
        JSONArray radios;
        JSONObject radio;
        ArrayList<RadioStation> list = null;
        try {
            dataJsonObj = new JSONObject(jsonString);
            radios = dataJsonObj.getJSONObject("DATA").getJSONArray("radios");
            // Stations gather in this separate list, which is published only after the loop
            // completes. A failure therefore returns null rather than a partial list, though
            // stations already cached stay in the table.
            ArrayList<RadioStation> parsed = new ArrayList<>();

            RadioStation loadedStation = appInstance.getCurrentStation();

            for (int i = 0; i < radios.length(); i++) {
                radio = radios.getJSONObject(i);
                JSONObject img = radio.getJSONObject("image");

                JSONArray genres_json = radio.getJSONArray("jenres");
                // Unlike the other station parsers, an empty jenres array stays empty here.
                int[] genres_array = new int[genres_json.length()];
                for (int j = 0; j < genres_json.length(); j++)
                    genres_array[j] = genres_json.optInt(j);

                String sortName = "";
                if(radio.has("sortname"))
                    sortName = radio.getString("sortname");
                RadioStation tempStation = new RadioStation(
                        radio.getInt("id"),
                        appInstance.loadCurrentCity().getId(),
                        "",
                        radio.getString("name"),
                        sortName,
                        radio.getString("url_audio"),
                        0,
                        Constants.URL_INDEX + img.getString("original"),
                        genres_array);

                tempStation.liked = appInstance.getDbHelperInstance().query().isItemExistInDB(DBHelper.TABLE_NAME_LIKED_STATIONS, DBHelper.ID, String.valueOf(tempStation.id));

                if (loadedStation != null) {
                    if (loadedStation.id == tempStation.id) {
                        tempStation.setState(loadedStation.state);
                    } else {
                        tempStation.setStateEnabled();
                    }
                }else{
                    tempStation.setStateEnabled();
                }
                parsed.add(tempStation);
                appInstance.getDbHelperInstance().query().saveStation(tempStation, DBHelper.TABLE_NAME_CACHE_STATIONS_INT);
            }
            list = parsed;
        } catch (JSONException e) {
            Log.d(LOG_TAG, "JSONException " + e);
            e.printStackTrace();
        } catch (NullPointerException e) {
            Log.d(LOG_TAG, "NullPointerException " + e.getMessage());
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Reads the DATA.jenres array and saves each genre to the database unchecked. Returns
     * Constants.SUCCESS_PARSING_JSON when every genre was read and saved. Otherwise it returns a
     * string starting with JSONException or NullPointerException followed by the exception, and
     * genres saved before the failure remain stored.
     */
    public String parseGenres(String jsonString, RadioApp appInstance, String LOG_TAG){
        JSONObject dataJsonObj;
        JSONArray genres;
        JSONObject genre;
        String parseStatus;
        try {
            dataJsonObj = new JSONObject(jsonString);
            genres = dataJsonObj.getJSONObject("DATA").getJSONArray("jenres");
            ArrayList<CityGenre> list = new ArrayList<>();
            for (int i = 0; i < genres.length(); i++) {
                genre = genres.getJSONObject(i);
                CityGenre tempGenre;
                tempGenre = new CityGenre(genre.getInt("id"), genre.getString("name"));
                tempGenre.setChecked(false);
                appInstance.getDbHelperInstance().query().saveGenre(tempGenre);
                list.add(tempGenre);
            }
            parseStatus = Constants.SUCCESS_PARSING_JSON;
        } catch (JSONException e) {
            parseStatus = "JSONException "+ e;
            e.printStackTrace();
        } catch (NullPointerException e) {
            parseStatus = "NullPointerException "+ e;
            e.printStackTrace();
        }
        return parseStatus;
    }

    /**
     * Here DATA is an array of cities with id and name; each city is built with the flag false,
     * added to the list, then saved. A JSONException propagates and the caller gets no list. A
     * NullPointerException or SQLiteException is logged and the cities read so far are returned;
     * e.g. a failed save of the third city returns three, since it was added before the save.
     */
    public ArrayList<CityGenre> parseJsonCity(String jsonString, String LOG_TAG) throws JSONException  {
        JSONArray data;
        ArrayList<CityGenre> list = null;
        JSONObject city;

        try {
            data = new JSONObject(jsonString).getJSONArray("DATA");
            list = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                city = data.getJSONObject(i);
                CityGenre tempCity;
                tempCity = new CityGenre(city.getInt("id"), city.getString("name"), false);
                list.add(tempCity);
                RadioApp.getInstance().getDbHelperInstance().query().saveCity(tempCity);

            }

        } catch (NullPointerException e) {
            Log.d(LOG_TAG, Constants.ERROR_PARSING_JSON);
            Log.d(LOG_TAG, "NullPointerException " +e);
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "SQLiteException " +e);
        }
        return list;
    }

    /**
     * Same reading as parseJsonCity, but nothing is saved and JSONException is caught. Returns
     * null if the top level cannot be read, or the cities before the first bad entry.
     */
    public ArrayList<CityGenre> parseCityList(String strJSON) {
        JSONArray data;
        ArrayList<CityGenre> list = null;
        JSONObject city;

        try {
            data = new JSONObject(strJSON).getJSONArray("DATA");
            list = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                city = data.getJSONObject(i);
                CityGenre tempCity;
                tempCity = new CityGenre(city.getInt("id"), city.getString("name"), false);
                list.add(tempCity);
            }
        } catch (JSONException | NullPointerException e) {
            Log.d("---", "!JSONHelper parseCityList" + e.getLocalizedMessage());
        }
        return list;
    }

    /**
     * Refills the static Advertising store from DATA.advertising, adding the audio, bottom and
     * grid banner arrays in that order under their matching types.
     */
    public static void parseAds(String jsonString, String LOG_TAG) {
        JSONArray banners;
        JSONObject banner = null;
        JSONObject data = null;
        JSONObject ads = null;
        try {
            data = new JSONObject(jsonString);
            ads = data.getJSONObject("DATA").getJSONObject("advertising");
            // Cleared only after the advertising object is found, so a response without it keeps
            // the previous banners. A missing array later leaves the store holding only the types
            // added before it; e.g. with no bottom array, just the audio banners remain.
            Advertising.clear();

            banners = ads.getJSONArray("audio");
            for(int i = 0; i < banners.length(); i++){
                banner = banners.getJSONObject(i);
                Advertising.add(Advertising.Type.AUDIO, banner);
            }
            banners = ads.getJSONArray("bottom");
            for(int i = 0; i < banners.length(); i++){
                banner = banners.getJSONObject(i);
                Advertising.add(Advertising.Type.BOTTOM, banner);
            }
            banners = ads.getJSONArray("grid");
            for(int i = 0; i < banners.length(); i++){
                banner = banners.getJSONObject(i);
                Advertising.add(Advertising.Type.GRID, banner);
            }

        } catch (JSONException e) {
            Log.d(LOG_TAG, "JSONException " + e);
            e.printStackTrace();
        } catch (NullPointerException e) {
            Log.d(LOG_TAG, "NullPointerException " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The countries response is a bare array and uses the other RadioStation constructor, filled
     * from name, url, country, id, timezone and country_flag. The liked flag and state follow the
     * same rules as the other station parsers. A failure is logged and the stations parsed before
     * it are returned; the result is never null.
     */
    public static ArrayList<RadioStation> jsonParseCountriesStations(String jsonString, RadioApp appInstance){
        ArrayList<RadioStation> list = new ArrayList<>();

        JSONArray radios = null;
        JSONObject radio = null;
        try {
            radios = new JSONArray(jsonString);

            // The currently loaded station is fetched once, before the loop, and compared by id
            // against every parsed entry.
            RadioStation loadedStation = appInstance.getCurrentStation();

            for (int i = 0; i < radios.length(); i++) {
                radio = radios.getJSONObject(i);

                RadioStation tempStation = new RadioStation(
                        radio.getString("name"),
                        radio.getString("url"),
                        radio.getInt("country"),
                        radio.getInt("id"),
                        radio.getString("timezone"),
                        radio.getString("country_flag"));

                tempStation.liked = appInstance.getDbHelperInstance().query().isItemExistInDB(DBHelper.TABLE_NAME_LIKED_STATIONS, DBHelper.ID, String.valueOf(tempStation.id));

                if (loadedStation != null) {
                    if (loadedStation.id == tempStation.id) {
                        tempStation.setState(loadedStation.state);
                    } else {
                        tempStation.setStateEnabled();
                    }
                }else{
                    tempStation.setStateEnabled();
                }
                list.add(tempStation);
            }
        } catch (JSONException | NullPointerException e) {
            Log.d("---", e.getLocalizedMessage());
        }
        return list;
    }

    /**
     * Reads DATA as an array of cities and saves each one as it is read. The third constructor
     * argument is true only for the city whose id equals that of loadCurrentCity(), e.g. with
     * current city 5 only the entry with id 5 gets true. A JSONException propagates to the caller.
     * A NullPointerException is logged and the cities read so far are returned.
     */
    public static ArrayList<CityGenre> jsonParseCities(String jsonString) throws JSONException{
        ArrayList<CityGenre> list = new ArrayList<>();
        JSONArray data;
        JSONObject city;
        try {
            data = new JSONObject(jsonString).getJSONArray("DATA");
            for (int i = 0; i < data.length(); i++) {
                city = data.getJSONObject(i);
                CityGenre tempCity;
                // loadCurrentCity is called again for every entry rather than once before the
                // loop.
                tempCity = new CityGenre(city.getInt("id"), city.getString("name"), city.getInt("id") == RadioApp.getInstance().loadCurrentCity().getId());
                list.add(tempCity);
                RadioApp.getInstance().getDbHelperInstance().query().saveCity(tempCity);
            }
        } catch (NullPointerException e) {
            Log.d("---", e.getLocalizedMessage());
        }

        return list;
    }

    /**
     * Same station layout as parseJsonRadios, but the city id comes from loadCurrentCity and the
     * city name is left empty. On JSONException, NullPointerException or NumberFormatException,
     * the stations parsed so far are returned instead of null.
     */
    public static ArrayList<RadioStation> jsonParseStations(String jsonString) {
        ArrayList<RadioStation> list = new ArrayList<>();

        JSONObject dataJsonObj;
        JSONArray radios;
        JSONObject radio;

        try {
            dataJsonObj = new JSONObject(jsonString);
            radios = dataJsonObj.getJSONObject("DATA").getJSONArray("radios");

            // Read once, so every station in this response is compared with the same loaded
            // station.
            RadioStation loadedStation = RadioApp.getInstance().getCurrentStation();
            for (int i = 0; i < radios.length(); i++) {
                radio = radios.getJSONObject(i);
                JSONObject img = radio.getJSONObject("image");

                JSONArray genres_json = radio.getJSONArray("jenres");
                int[] genres_array;
                if(genres_json.length() == 0){
                    genres_array = new int[]{0};
                }else {
                    genres_array = new int[genres_json.length()];
                    for (int j = 0; j < genres_json.length(); j++)
                        genres_array[j] = genres_json.optInt(j);
                }

                // fm_radio comes as a string here; an empty string means 0. Any other
                // non-numeric text throws NumberFormatException, which ends the list there.
                float fm_station = radio.getString("fm_radio").isEmpty() ? 0 : Float.valueOf(radio.getString("fm_radio"));

                String sortName = "";
                if(radio.has("sortname"))
                    sortName = radio.getString("sortname");
                RadioStation tempStation = new RadioStation(
                        radio.getInt("id"),
                        RadioApp.getInstance().loadCurrentCity().getId(),
                        "",
                        radio.getString("name"),
                        sortName,
                        radio.getString("url_audio"),
                        fm_station,
                        Constants.URL_INDEX + img.getString("original"),
                        genres_array);

                tempStation.liked =
                        RadioApp.getInstance().getDbHelperInstance().query().
                                isItemExistInDB(DBHelper.TABLE_NAME_LIKED_STATIONS, DBHelper.ID, String.valueOf(tempStation.id));

                if (loadedStation != null) {
                    if (loadedStation.id == tempStation.id){
                        tempStation.setState(loadedStation.state);
                    }
                    else {
                        tempStation.setStateEnabled();
                    }
                }else{
                    tempStation.setStateEnabled();
                }
                list.add(tempStation);
            }
        } catch (JSONException | NullPointerException | NumberFormatException e) {
            Log.d("---", e.getLocalizedMessage());
        }
        return list;
    }
}
