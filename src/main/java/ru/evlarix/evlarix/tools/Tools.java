package ru.evlarix.evlarix.tools;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.evlarix.evlarix.R;
import ru.evlarix.evlarix.RadioApp;
import ru.evlarix.evlarix.RadioService;
import ru.evlarix.evlarix.data.CityGenre;
import ru.evlarix.evlarix.data.Config;
import ru.evlarix.evlarix.data.Constants;
import ru.evlarix.evlarix.data.RadioStation;

/**
 * Static helpers shared by the screens.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public final class Tools {

    /**
     * Receives the letter tapped in the view from getIndicesView.
     */
    public interface IndicesCallback {
        void selectLetterIndex(String letter);
    }

    /**
     * One static callback; registering a new one replaces the old, which stays referenced until
     * then.
     */
    private static IndicesCallback indicesCallback;

    private Tools() {
    }

    public static void registerIndicesCallback(IndicesCallback callback) {
        indicesCallback = callback;
    }

    /**
     * Column of the Constants.INDICES letters; a touch on a letter goes to the callback that is
     * registered at that moment.
     */
    public static View getIndicesView(Context context) {
        LinearLayout container = new LinearLayout(context) {
            @Override
            public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
                int x = Math.round(event.getX());
                int y = Math.round(event.getY());
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // Right and bottom edges are exclusive, so a point on a boundary belongs to
                    // one letter only.
                    if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()
                            && indicesCallback != null) {
                        indicesCallback.selectLetterIndex((String) child.getTag());
                    }
                }
                // Always consumed, so the letter views themselves never receive these touches.
                return true;
            }
        };
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.setGravity(Gravity.CENTER);

        for (String letter : Constants.INDICES) {
            TextView letterView = new TextView(context);
            letterView.setTextColor(ContextCompat.getColor(context, Config.resColor));
            letterView.setTextSize(10);
            letterView.setGravity(Gravity.CENTER);
            // Height 0 with weight 1 shares the column's height evenly among the letters.
            letterView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    0, 1));
            letterView.setText(letter);
            letterView.setTag(letter);
            container.addView(letterView);
        }
        return container;
    }

    /**
     * Long toast from any thread.
     */
    public static void backgroundThreadLongToast(final Activity activity, final String message) {
        // A null activity drops the message.
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static float dp2px(Context context, int dp) {
        // E.g. 8 dp at density 2.0 gives 16.0 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int getDisplayWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * City name, with the search pseudo-cities 100500 and 0; "" for an unknown id.
     */
    public static String getCityNameById(int id) {
        if (id == Constants.ALL_STATIONS) return "Все станции";
        if (id == Constants.SEARCH_INTERNET_STATIONS) return "Интернет-радио";
        if (RadioService.citiesList != null) {
            for (CityGenre city : RadioService.citiesList) {
                if (city.getId() == id) return city.getName();
            }
        }
        return "";
    }

    /**
     * Genre name; genre 0 is all genres. "" for an unknown id.
     */
    public static String getGenreNameById(int id) {
        // Listed genres are checked before ALL_GENRES, so a listed genre with that id keeps its
        // own name.
        for (CityGenre genre : RadioService.genresList) {
            if (genre.getId() == id) return genre.getName();
        }
        if (id == Constants.ALL_GENRES) return "Все жанры";
        return "";
    }

    /**
     * Index letter of a station name: its first letter in upper case, "#" for a digit.
     */
    private static String indexOf(String name) {
        // An empty name is indexed under "#".
        if (name.isEmpty()) return "#";
        String letter = name.substring(0, 1).toUpperCase();
        // Only a digit maps to "#"; any other first character, punctuation included, becomes its
        // own index, e.g. "rock" gives "R" and "7 Sky" gives "#".
        return isNumeric(letter) ? "#" : letter;
    }

    private static String sortNameOf(RadioStation station) {
        // An empty sortName falls back to the station name.
        return station.sortName.length() > 0 ? station.sortName : station.name;
    }

    /**
     * One index letter per station, by name, in list order.
     */
    public static String[] getNameIndexes(ArrayList<RadioStation> stations) {
        String[] indexes = new String[stations.size()];
        for (int i = 0; i < stations.size(); i++) {
            indexes[i] = indexOf(stations.get(i).name);
        }
        return indexes;
    }

    /**
     * One index letter per station, by sort name, in list order.
     */
    public static String[] getSortNameIndexes(ArrayList<RadioStation> stations) {
        String[] indexes = new String[stations.size()];
        for (int i = 0; i < stations.size(); i++) {
            indexes[i] = indexOf(sortNameOf(stations.get(i)));
        }
        return indexes;
    }

    /**
     * The distinct index letters of the stations, by sort name, in list order, each followed by
     * the position of its first station, so that the letters stand at even positions.
     */
    public static String[] getIndicesLetters(ArrayList<RadioStation> stations) {
        ArrayList<String> letters = new ArrayList<>();
        for (int i = 0; i < stations.size(); i++) {
            String letter = indexOf(sortNameOf(stations.get(i)));
            // E.g. sort names Avto, Alfa, Biz give {"A", "0", "B", "2"}.
            if (!letters.contains(letter)) {
                letters.add(letter);
                letters.add(String.valueOf(i));
            }
        }
        return letters.toArray(new String[letters.size()]);
    }

    /**
     * Position of the first station whose name has this index letter, or 0.
     */
    public static int getLetterIndex(char letter, ArrayList<RadioStation> stations) {
        // The tapped letter goes through the same mapping, so any digit finds the first "#"
        // station; no match gives 0, the same as a match at the top.
        String index = indexOf(String.valueOf(letter));
        for (int i = 0; i < stations.size(); i++) {
            if (indexOf(stations.get(i).name).equals(index)) return i;
        }
        return 0;
    }

    /**
     * Position of the first station whose sort name has this index letter, or 0.
     */
    public static int getSortLetterIndex(char letter, ArrayList<RadioStation> stations) {
        String index = indexOf(String.valueOf(letter));
        for (int i = 0; i < stations.size(); i++) {
            if (indexOf(sortNameOf(stations.get(i))).equals(index)) return i;
        }
        return 0;
    }

    /**
     * Seconds since the epoch, the unit of RadioStation.lastPlayed and Constants.ONE_DAY.
     */
    public static long getTimeStamp() {
        // Integer division drops the milliseconds.
        return System.currentTimeMillis() / 1000;
    }

    public static boolean hasConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // No active network counts as no connection.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void hideSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static boolean isNumeric(String text) {
        // The whole string must be digits; an empty string is not numeric.
        return text.matches("\\d+");
    }

    /**
     * True when the text is ISO-8859-1 (Latin letters, digits, "#"), false for Cyrillic.
     */
    public static boolean isValidISOLatin(String text) {
        // A new encoder on each call, since a CharsetEncoder must not be shared between threads.
        return Charset.forName("ISO-8859-1").newEncoder().canEncode(text);
    }

    /**
     * Replaces RadioService.genresList with DATA.jenres of a getCityData answer; on a parse error
     * the list stays as it was.
     */
    public static void parseGenres(String jsonString) {
        try {
            JSONArray genres = new JSONObject(jsonString).getJSONObject("DATA").getJSONArray("jenres");
            ArrayList<CityGenre> list = new ArrayList<>();
            for (int i = 0; i < genres.length(); i++) {
                JSONObject genre = genres.getJSONObject(i);
                list.add(new CityGenre(genre.getInt("id"), genre.getString("name")));
            }
            // Assigned only after every genre has parsed, so a bad entry leaves the old list
            // whole.
            RadioService.genresList = list;
        } catch (JSONException e) {
            Log.d("---", "parseGenres " + e);
        }
    }

    /**
     * Asks Wi-Fi not to sleep; the setting is not writable by apps on newer systems, so a refusal
     * is only logged.
     */
    public static void setWIFINeverSleepPolicy(Context context) {
        try {
            Settings.System.putInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
                    Settings.System.WIFI_SLEEP_POLICY_NEVER);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.d("---", "setWIFINeverSleepPolicy " + e);
        }
    }

    /**
     * Red star when the current station is a favourite, white otherwise.
     */
    public static void showLikeState(RadioApp app, ImageButton button) {
        if (app.getCurrentStation() != null && RadioApp.isStationFav(app.getCurrentStation())) {
            button.setImageDrawable(ContextCompat.getDrawable(app, R.drawable.like_star_red));
        } else {
            button.setImageDrawable(ContextCompat.getDrawable(app, R.drawable.like_star_white));
        }
    }
}
