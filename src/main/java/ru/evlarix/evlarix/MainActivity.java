/*
 * Runs the main screen of a radio app. On creation it loads the current city and the favorite and
 * recent stations, starts downloads of the city and genre lists, takes a wake lock and a Wi-Fi
 * lock, asks on newer systems to be exempt from battery optimization, and puts a selector fragment
 * in the frame. Results from the menu and settings screens come back through onActivityResult.
 * That method updates the shared static RadioApp.currentMediaType and lastMediaType, then calls
 * displayFragment or refreshMainView, which keep at most one overlay fragment above the selector.
 * City and genre choices use a full-screen dialog: setUpDialog starts runCityTask or runWebTask,
 * the results reach initRecView on the main thread, and a tap there changes the app's city or
 * genre, stops playback where needed and rebuilds the main view.
 */
package ru.evlarix.evlarix;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.rohit.recycleritemclicksupport.RecyclerItemClickSupport;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.evlarix.evlarix.adapters.GenresAdapter;
import ru.evlarix.evlarix.data.CityGenre;
import ru.evlarix.evlarix.data.Config;
import ru.evlarix.evlarix.data.Constants;
import ru.evlarix.evlarix.fragments.AboutFragment;
import ru.evlarix.evlarix.fragments.AbroadGridFragment;
import ru.evlarix.evlarix.fragments.AbroadListFragment;
import ru.evlarix.evlarix.fragments.FMGridFragment;
import ru.evlarix.evlarix.fragments.FMListFragment;
import ru.evlarix.evlarix.fragments.FavoritesListFragment;
import ru.evlarix.evlarix.fragments.InetGridFragment;
import ru.evlarix.evlarix.fragments.InetListFragment;
import ru.evlarix.evlarix.fragments.RecentListFragment;
import ru.evlarix.evlarix.fragments.SearchFragment;
import ru.evlarix.evlarix.io.HttpHelper;
import ru.evlarix.evlarix.io.JSONHelper;
import ru.evlarix.evlarix.tools.Tools;
import ru.evlarix.evlarix.view.StyledTextView;

@RequiresApi(api = 21)
@SuppressWarnings("ConstantConditions")
public class MainActivity extends AppCompatActivity {
    /**
     * Application singleton that supplies the current city and genre, playback control and the
     * database helper.
     */
    private RadioApp app;
    private Config config;
    /**
     * The full-screen selection dialog most recently built by displayFullScreenDialog.
     */
    private Dialog dialog;
    /**
     * recyclerView, swipeContainer and chooseTitle are rebound to the views of each new dialog in
     * setUpDialog, so download callbacks always act on the latest dialog.
     */
    private RecyclerView recyclerView;
    private GenresAdapter rvAdapter;
    private StyledTextView chooseTitle;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Public so fragments can reach it through RadioApp.mainActivity; setToolbarTitle shows it or
     * hides it.
     */
    public RelativeLayout appBar;
    public ImageView settingsButton;
    private ArrayList<CityGenre> genreList;
    /**
     * Index of the current city in the last parsed city list, 0 until a parse finds it;
     * initRecView scrolls to this index for both dialog types.
     */
    private int selectedInd;

    private StyledTextView appTitle;
    /**
     * True while only the selector is visible: Back then closes the activity, otherwise Back
     * returns to the selector.
     */
    public boolean mainSelectorPresented = true;
    /**
     * When false, onBackPressed ignores Back entirely; it is public so other screens can toggle
     * it.
     */
    public boolean backButtonEnabled = true;
    private FragmentManager fragmentManager;
    /**
     * Reassigned for every change; a transaction can be committed only once, so it is never
     * reused.
     */
    private FragmentTransaction fragmentTransaction;
    private SelectorFragment selectorFragment;

    /**
     * The overlay currently stacked above the selector, or null when the selector is alone;
     * displayFragment and refreshMainView use it to decide whether to pop the back stack.
     */
    private Fragment onTopFragment = null;

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    //Открываем меню
    private void startMenu() {
        // The menu returns with RC_SELECT_MENU, and onActivityResult reads the chosen item from
        // RadioApp.selectedMenuItem.
        Intent startMenuIntent = new Intent(this, MenuActivity.class);
        startActivityForResult(startMenuIntent, Constants.RC_SELECT_MENU);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        // For example, with the FM list on top, Back calls selectMediaType(MEDIA_MAIN_SELECTOR),
        // which pops the overlay and sets mainSelectorPresented; a second Back then reaches super
        // and finishes the activity.
        if (!backButtonEnabled) return;

        if (mainSelectorPresented) {
            super.onBackPressed();
        } else {
            selectMediaType(Constants.MEDIA_MAIN_SELECTOR);
        }
    }

    /**
     * The body is empty and super is not called, so nothing is written to outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Publishes this instance through a static field that onActivityResult and other screens
        // use to call displayFragment and to reach appBar.
        RadioApp.mainActivity = this;

        config = new Config(this.getApplicationContext());
        app = RadioApp.getInstance();

        // City, favorites and recents are loaded before the city and genre downloads start; their
        // callbacks only change static lists and show toasts, so they may finish before the layout
        // exists.
        app.loadCurrentCity();
        app.loadFavStations(this.getApplicationContext());
        app.loadRecentStations(this.getApplicationContext());
        loadCityList();
        loadGenresList();

        // The theme must be set before setContentView so the layout inflates with it.
        this.setTheme(R.style.AppTheme_NoActionBar);
        setContentView(R.layout.act_main);

        appBar = (RelativeLayout) findViewById(R.id.appBar);
        appTitle = (StyledTextView) findViewById(R.id.appTitle);

        ImageButton menuButton = (ImageButton) findViewById(R.id.mainMenuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMenu();
            }
        });

        settingsButton = (ImageView) findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startSettingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                // The settings screen returns with RC_SELECT_MEDIA, for which onActivityResult
                // only calls super.
                startActivityForResult(startSettingsIntent, Constants.RC_SELECT_MEDIA);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // The partial wake lock is timed to 3,600,000 ms, that is one hour, after which it is
        // released on its own; onDestroy releases it earlier.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLockTag");
        wakeLock.acquire(3600000);

        Tools.setWIFINeverSleepPolicy(this);
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Tools.setWIFINeverSleepPolicy(getApplicationContext());

        // The Wi-Fi lock is acquired with no timeout and held until onDestroy.
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "WifiLockTag");
        wifiLock.acquire();

        // On API 23 and up, if the app is not yet exempt from battery optimization, a dialog that
        // can't be cancelled explains why and its button opens the system request for this
        // package; below 23, RadioService is started here instead.
        if (Build.VERSION.SDK_INT >= 23) {
            Log.d("---", "API >= 23");
            // Declared final so the dialog's button listener can fill in the action and data
            // later, when it is pressed.
            final Intent i = new Intent();
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                Log.d("---", "App already ignoring battery optimization");
                i.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            } else {
                Log.d("---", "Trying to request ignoring battery optimization");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Предоставьте разрешение")
                        .setMessage("Для того чтобы вы всегда могли наслаждаться прослушиванием радио, просим вас разрешить работу приложения в фоновом режиме - сейчас вы увидите запрос.")
                        .setCancelable(false)
                        .setPositiveButton("Хорошо", new DialogInterface.OnClickListener() {
                            @RequiresApi(api = Build.VERSION_CODES.M)
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                i.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                i.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(i);
                            }
                        });

                AlertDialog alertD = builder.create();
                alertD.show();
            }
        } else {
            Log.d("---", "API lower than 23");
            startService(new Intent(this, RadioService.class));
        }

        // The selector is added with tag "0" and without a back stack entry, so it stays under
        // every overlay and popping the back stack never removes it.
        fragmentManager = getFragmentManager();
        selectorFragment = new SelectorFragment();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragmentFrame, selectorFragment, "0");
        fragmentTransaction.commit();
    }

    @Override
    protected void onDestroy() {
        // Each lock is released only if still held, since the wake lock can already have timed out
        // and release() on a lock no longer held would throw.
        if (wakeLock.isHeld()) wakeLock.release();
        if (wifiLock.isHeld()) wifiLock.release();
        super.onDestroy();
    }

    /**
     * Обрабатывает результаты, возвращённые из вызванного Activity
     *
     * @param requestCode код запроса
     * @param resultCode  код результата
     * @param data        данные
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The genre selector's result starts a search over all stations in the chosen genre, or -1
        // if no genre extra is present; the static search fields in RadioService are set before
        // SearchFragment is created.
        if (requestCode == Constants.RC_SELECT_SEARCH && data != null) {
            RadioService.startSearch = true;
            RadioService.searchCity = Constants.ALL_STATIONS;
            RadioService.searchGenre = data.getIntExtra("SelectedGenre", -1);
            RadioApp.currentMediaType = Constants.MEDIA_SEARCH;

            SearchFragment searchFragment = new SearchFragment();
            RadioApp.mainActivity.displayFragment(searchFragment);
        }

        // The menu's choice is read from static RadioApp.selectedMenuItem, not from the Intent, so
        // resultCode and data are not checked here.
        if (requestCode == Constants.RC_SELECT_MENU) {
            Log.d("---", "i'm in ");
            switch (RadioApp.selectedMenuItem) {
                // Back to station lists: if the current view is not FM, internet or abroad,
                // lastMediaType is restored first. Example: FM, then Favorites, stores last = FM
                // and current = FAV; choosing item 0 then restores FM and shows the FM grid or
                // list.
                case 0:
                    if (RadioApp.currentMediaType != Constants.MEDIA_FM &&
                            RadioApp.currentMediaType != Constants.MEDIA_INET &&
                            RadioApp.currentMediaType != Constants.MEDIA_ABROAD) {
                        RadioApp.currentMediaType = RadioApp.lastMediaType;
                    }
                    refreshMainView();
                    break;
                case 1:
                    // Items 1, 2, 5 and the search call remember the current station-list type in
                    // lastMediaType before switching, so item 0 can return to it.
                    if (RadioApp.currentMediaType == Constants.MEDIA_FM ||
                            RadioApp.currentMediaType == Constants.MEDIA_INET ||
                            RadioApp.currentMediaType == Constants.MEDIA_ABROAD) {
                        RadioApp.lastMediaType = RadioApp.currentMediaType;
                    }
                    RadioApp.currentMediaType = Constants.MEDIA_FAV;
                    FavoritesListFragment favoritesListFragment = new FavoritesListFragment();
                    displayFragment(favoritesListFragment);
                    break;
                case 2:
                    if (RadioApp.currentMediaType == Constants.MEDIA_FM ||
                            RadioApp.currentMediaType == Constants.MEDIA_INET ||
                            RadioApp.currentMediaType == Constants.MEDIA_ABROAD) {
                        RadioApp.lastMediaType = RadioApp.currentMediaType;
                    }
                    RadioApp.currentMediaType = Constants.MEDIA_RECENT;
                    RecentListFragment recentListFragment = new RecentListFragment();
                    displayFragment(recentListFragment);
                    break;
                // Opens the genre selector; its result comes back with RC_SELECT_SEARCH and is
                // handled at the top of this method.
                case 3:
                    Intent startSelectorIntent = new Intent(RadioApp.mainActivity, SelectorGenresActivity.class);
                    startActivityForResult(startSelectorIntent, Constants.RC_SELECT_SEARCH);
                    break;
                case 4:
                    // The city dialog downloads its list, so it is opened only when Tools reports
                    // a connection.
                    if (!Tools.hasConnection(this)) {
                        Toast.makeText(this, R.string.error_nointernet, Toast.LENGTH_LONG).show();
                    } else {
                        displayFullScreenDialog(Constants.CITY_DIALOG);
                    }
                    break;
                case 5:
                    if (RadioApp.currentMediaType == Constants.MEDIA_FM ||
                            RadioApp.currentMediaType == Constants.MEDIA_INET ||
                            RadioApp.currentMediaType == Constants.MEDIA_ABROAD) {
                        RadioApp.lastMediaType = RadioApp.currentMediaType;
                    }
                    Intent themeSelectorIntent = new Intent(this, ThemeSelectorActivity.class);
                    startActivity(themeSelectorIntent);
                    break;
                case 6:
                    // Unlike the other overlays, the About screen leaves currentMediaType
                    // unchanged.
                    AboutFragment aboutFragment = new AboutFragment();
                    displayFragment(aboutFragment);
                    break;
                case Constants.MENU_CALL_SETTINGS:
                    Intent startSettingsIntent = new Intent(this, SettingsActivity.class);
                    startActivityForResult(startSettingsIntent, Constants.RC_SELECT_MEDIA);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    break;
                case Constants.MENU_CALL_SEARCH:
                    if (RadioApp.currentMediaType == Constants.MEDIA_FM ||
                            RadioApp.currentMediaType == Constants.MEDIA_INET ||
                            RadioApp.currentMediaType == Constants.MEDIA_ABROAD) {
                        RadioApp.lastMediaType = RadioApp.currentMediaType;
                    }
                    RadioApp.currentMediaType = Constants.MEDIA_SEARCH;
                    SearchFragment searchFragment = new SearchFragment();
                    displayFragment(searchFragment);
                    break;
            }
        }
    }

    void displayFragment(Fragment fragment) {
        // Only one overlay fragment is kept above the selector: the previous top one leaves by
        // popping its own back stack entry before the new one is added, so the back stack holds
        // one entry at most.
        fragmentTransaction = fragmentManager.beginTransaction();

        if (onTopFragment != null) {
            fragmentManager.popBackStack();
        }

        // Both the pop and this add are queued and run later on the main thread; the pop is queued
        // first, so the old overlay leaves before the new one arrives.
        fragmentTransaction.add(R.id.fragmentFrame, fragment);
        fragmentTransaction.addToBackStack("1");
        onTopFragment = fragment;
        fragmentTransaction.commit();
    }

    /**
     * Takes the same steps as the one-argument form, then shows or hides the app bar through
     * setToolbarTitle.
     */
    public void displayFragment(Fragment fragment, int titleResourceId, boolean scrollsToTop) {
        fragmentTransaction = fragmentManager.beginTransaction();

        if (onTopFragment != null) {
            fragmentManager.popBackStack();
        }

        fragmentTransaction.add(R.id.fragmentFrame, fragment);
        fragmentTransaction.addToBackStack("1");
        onTopFragment = fragment;
        fragmentTransaction.commit();

        setToolbarTitle(titleResourceId, scrollsToTop);
    }

    public void setToolbarTitle(int titleResourceId, boolean scrollsToTop) {
        // When scrollsToTop is false the title id is ignored and the bar is hidden.
        if (scrollsToTop) {
            appBar.setVisibility(View.VISIBLE);
            appTitle.setText(titleResourceId);
        } else {
            appBar.setVisibility(View.GONE);
        }
    }

    /**
     * Changes only the text; the app bar's visibility is left as it is.
     */
    public void setToolbarTitle(int titleResourceId) {
        appTitle.setText(titleResourceId);
    }

    /**
     * The type is stored in the shared RadioApp.currentMediaType before refreshMainView reads it;
     * for the selector type, refreshMainView sets mainSelectorPresented back to true.
     */
    public void selectMediaType(int mediaType) {
        mainSelectorPresented = false;
        RadioApp.currentMediaType = mediaType;
        refreshMainView();
    }

    public void refreshMainView() {
        // Any type not listed below leaves the screen unchanged but still clears
        // mainSelectorPresented, so Back would then go to the selector.
        mainSelectorPresented = false;

        switch (RadioApp.currentMediaType) {
            case Constants.MEDIA_FM:
                mainSelectorPresented = false;
                // For FM, internet and abroad, the grid-or-list choice comes from the matching
                // static type field in RadioApp.
                if (RadioApp.currentFMType == Constants.FM_TYPE_GRID) {
                    FMGridFragment fmGridFragment = new FMGridFragment();
                    displayFragment(fmGridFragment);
                } else {
                    FMListFragment fmListFragment = new FMListFragment();
                    displayFragment(fmListFragment);
                }
                break;
            case Constants.MEDIA_INET:
                if (RadioApp.currentInetType == Constants.INET_TYPE_GRID) {
                    InetGridFragment inetGridFragment = new InetGridFragment();
                    displayFragment(inetGridFragment);
                } else {
                    InetListFragment inetListFragment = new InetListFragment();
                    displayFragment(inetListFragment);
                }
                break;
            case Constants.MEDIA_ABROAD:
                if (RadioApp.currentAbroadType == Constants.ABROAD_TYPE_GRID) {
                    AbroadGridFragment abroadGridFragment = new AbroadGridFragment();
                    displayFragment(abroadGridFragment);
                } else {
                    AbroadListFragment abroadListFragment = new AbroadListFragment();
                    displayFragment(abroadListFragment);
                }
                break;
            case Constants.MEDIA_RECENT:
                RecentListFragment recentListFragment = new RecentListFragment();
                displayFragment(recentListFragment);
                break;
            case Constants.MEDIA_FAV:
                FavoritesListFragment favoritesListFragment = new FavoritesListFragment();
                displayFragment(favoritesListFragment);
                break;
            // Type 7 is the return to the selector: the top overlay's back stack entry is popped
            // without adding a new one, the favorite and recent lists are refreshed, and Back
            // closes the activity again.
            case Constants.MEDIA_MAIN_SELECTOR:
                RadioApp.mainActivity.appBar.setVisibility(View.GONE);
                RadioApp.mainActivity.setToolbarTitle(R.string.title_listen_radios, false);
                // Favorites and recents are refreshed on the selector because they can change
                // while an overlay is shown.
                selectorFragment.updateFavRecent();
                mainSelectorPresented = true;
                fragmentTransaction = fragmentManager.beginTransaction();
                if (onTopFragment != null) {
                    fragmentManager.popBackStack();
                    onTopFragment = null;
                }
                fragmentTransaction.commit();
                break;
            case Constants.MEDIA_MENU:
                Intent startMenuIntent = new Intent(MainActivity.this, MenuActivity.class);
                startActivityForResult(startMenuIntent, Constants.RC_SELECT_MEDIA);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case Constants.MEDIA_ABOUT:
                AboutFragment aboutFragment = new AboutFragment();
                displayFragment(aboutFragment);
                break;
        }
    }

    /**
     * Uses the same grid-or-list choice as the FM branch of refreshMainView but does not touch
     * currentMediaType or mainSelectorPresented.
     */
    public void selectFMView() {
        if (RadioApp.currentFMType == Constants.FM_TYPE_GRID) {
            FMGridFragment fmGridFragment = new FMGridFragment();
            displayFragment(fmGridFragment);
        } else {
            FMListFragment fmListFragment = new FMListFragment();
            displayFragment(fmListFragment);
        }
    }

    /**
     * The abroad counterpart of selectFMView, choosing by RadioApp.currentAbroadType.
     */
    public void selectAbroadView() {
        if (RadioApp.currentAbroadType == Constants.ABROAD_TYPE_GRID) {
            AbroadGridFragment abroadGridFragment = new AbroadGridFragment();
            displayFragment(abroadGridFragment);
        } else {
            AbroadListFragment abroadListFragment = new AbroadListFragment();
            displayFragment(abroadListFragment);
        }
    }

    /**
     * Skipped when genres are already in memory. Otherwise the list is first filled from JSON
     * cached in shared preferences, then stations are downloaded and the genres are parsed again
     * and written back to the cache.
     */
    public void loadGenresList() {
        if (RadioService.genresList.size() > 0) return;

        final Gson gson = new Gson();
        final SharedPreferences prefs = this.getSharedPreferences("ru.evlarix", Context.MODE_PRIVATE);
        // Gson returns null for an empty string, so the first launch with no cache reaches the
        // null check below; malformed JSON reaches the catch instead, and both leave an empty
        // list.
        String genres = prefs.getString("genres", "");
        try {
            Type type = new TypeToken<ArrayList<CityGenre>>() {
            }.getType();
            RadioService.genresList = gson.fromJson(genres, type);
            if (RadioService.genresList == null) {
                RadioService.genresList = new ArrayList<>();
            }
        } catch (JsonParseException jpex) {
            RadioService.genresList = new ArrayList<>();
        }

        final okhttp3.Callback cb = new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, IOException e) {
                e.printStackTrace();
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, R.string.error_network,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, R.string.error_network,
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                } else {
                    // The body is read on OkHttp's background thread; parsing and the preference
                    // write run on the main thread.
                    final String responseData = response.body().string();
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Tools.parseGenres(responseData);
                            // Serializes whatever Tools.parseGenres left in the static list, so
                            // the next launch starts from this copy.
                            String serGenres = gson.toJson(RadioService.genresList);
                            prefs.edit().putString("genres", serGenres).apply();
                        }
                    });
                }
            }
        };

        // Internet radio passes "0" as the city argument; every other type passes an empty string.
        if (RadioApp.currentMediaType == Constants.MEDIA_INET) {
            HttpHelper.getRadioStations("0", cb);
        } else {
            Log.d("---", "continue");
            HttpHelper.getRadioStations("", cb);
        }
    }

    private void loadCityList() {
        HttpHelper.newAsyncRequest("https://stations.example/ajax/Radio/getCities", new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, IOException e) {
                e.printStackTrace();
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("---", "Can't load cities list");
                        Toast.makeText(MainActivity.this, R.string.error_get_cities, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String cityResult = response.body().string();
                    // Parsing and the static assignment run on OkHttp's callback thread; only the
                    // failure toasts are posted to the main thread.
                    RadioService.citiesList = JSONHelper.newInstance(MainActivity.this).parseCityList(cityResult);
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                } else {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("---", "Can't load cities list");
                            Toast.makeText(MainActivity.this, R.string.error_get_cities, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * отображает Dialog полноэкранного выбора жанра или города
     */
    private void displayFullScreenDialog(int type) {
        // A new dialog is built on each call; setUpDialog must run after setContentView because it
        // looks up views inside this layout.
        dialog = new Dialog(this, R.style.DialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_common_select);

        setUpDialog(dialog, type);

        dialog.show();
    }

    private void makeStatusBarDefault() {
        // On API 23 and up, restores the primary dark status bar color and clears all system UI
        // visibility flags; it is called after the selection dialog closes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            View decor = window.getDecorView();
            if (decor != null) {
                decor.setSystemUiVisibility(0);
            }
        }
    }

    private void setUpDialog(final Dialog dialog, final int type) {
        // These fields are overwritten for the new dialog; any earlier dialog's views are no
        // longer reachable through them.
        recyclerView = (RecyclerView) dialog.findViewById(R.id.recyclerViewChJen);
        swipeContainer = (SwipeRefreshLayout) dialog.findViewById(R.id.swipeContainerChJen);
        swipeContainer.setColorSchemeResources(R.color.colorAccent);
        chooseTitle = (StyledTextView) dialog.findViewById(R.id.genre_title);

        TextView closeButton = (TextView) dialog.findViewById(R.id.close_button);
        // OR-ing in the underline flag keeps the text view's existing paint flags.
        closeButton.setPaintFlags(closeButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT_WATCH)
            @Override
            public void onClick(View v) {
                // Closing without a choice still rebuilds the current view, so refreshMainView
                // re-adds the overlay for the current type.
                dialog.dismiss();
                MainActivity.this.makeStatusBarDefault();
                MainActivity.this.refreshMainView();
            }
        });

        // The spinner stays on until initRecView's delayed task or a genre download failure turns
        // it off.
        swipeContainer.setRefreshing(true);

        // Pull-to-refresh repeats the same load; initRecView disables the swipe once a list is
        // shown, so a retry gesture is only possible before that, such as after a failed genre
        // download.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (type == Constants.GENRE_DIALOG) {
                    chooseTitle.setText(R.string.select_genre);
                    try {
                        Log.d("---", "load genres");
                        runWebTask();
                    } catch (Exception e) {
                        Log.d("---", e.getLocalizedMessage());
                    }
                } else {
                    chooseTitle.setText(R.string.title_select_city);
                    try {
                        runCityTask(type);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        if (type == Constants.GENRE_DIALOG) {
            chooseTitle.setText(R.string.select_genre);
            try {
                runWebTask();
            } catch (Exception e) {
                Log.d("---", e.getLocalizedMessage());
            }

            // For abroad stations the dialog shows a message and hides the title and list, but the
            // genre download above has already started.
            if (RadioApp.currentMediaType == Constants.MEDIA_ABROAD) {
                dialog.findViewById(R.id.dialog_message).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.genre_title).setVisibility(View.INVISIBLE);
                dialog.findViewById(R.id.recyclerViewChJen).setVisibility(View.INVISIBLE);
            }
        } else {
            chooseTitle.setText(R.string.title_select_city);
            try {
                runCityTask(type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //Показывает список жанров или городов и обрабатывает выбор элемента
    private void initRecView(final ArrayList<CityGenre> mDataSet, final int type) {
        // Called on the main thread from the download callbacks, with the list of cities or genres
        // for the dialog built last.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        rvAdapter = new GenresAdapter(this, mDataSet);
        recyclerView.setAdapter(rvAdapter);
        // The scroll is posted 100 ms later so the list has been laid out; it places row
        // selectedInd 10 px from the top, then stops and disables the swipe spinner.
        new Handler().postDelayed(new Runnable() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void run() {
                ((LinearLayoutManager) recyclerView.getLayoutManager()).
                        scrollToPositionWithOffset(selectedInd, 10);
                swipeContainer.setRefreshing(false);
                swipeContainer.setEnabled(false);
            }
        }, 100);

        RecyclerItemClickSupport.addTo(recyclerView)
                .setOnItemClickListener(new RecyclerItemClickSupport.OnItemClickListener() {
                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                        rvAdapter.makeViewSelected(v);
                        CityGenre selectedItem = rvAdapter.getDataItem(position);
                        // Every tap first sets the tapped item as the current genre; for a city
                        // choice this is replaced below by the all-genres entry.
                        app.setCurrentGenre(selectedItem);
                        //выбор жанра
                        if (type == Constants.GENRE_DIALOG) {
                            // A genre choice stops playback only when a station is playing and it
                            // is not in the newly selected genre.
                            if (RadioService.theStation != null) {
                                if (!RadioService.theStation.inSelectedGenre()) {
                                    RadioApp.getInstance().stopRadio();
                                    RadioService.theStation = null;
                                }
                            }
                        } else { //выбор города
                            // A city choice clears the database cache, marks the city from
                            // loadCurrentCity unchecked and the chosen one checked, resets the
                            // genre to all genres, stops playback and switches to the FM grid.
                            app.setCurrentCity(selectedItem);
                            app.getDbHelperInstance().clearCache();

                            // The unchecked city is saved before the chosen one is saved checked,
                            // so if both are the same city the final state is checked.
                            CityGenre prevCity = app.loadCurrentCity();
                            prevCity.setChecked(false);
                            app.getDbHelperInstance().query().saveCity(prevCity);
                            selectedItem.setChecked(true);
                            app.getDbHelperInstance().query().saveCity(selectedItem);
                            app.setCurrentCity(selectedItem);

                            RadioApp.getInstance().setCurrentGenre(new CityGenre(Constants.ALL_GENRES, "Все жанры", true));

                            RadioApp.getInstance().stopRadio();
                            RadioService.theStation = null;

                            RadioApp.currentMediaType = Constants.MEDIA_FM;
                            RadioApp.currentFMType = Constants.FM_TYPE_GRID;
                        }
                        // refreshMainView runs before dismiss so the new overlay is already queued
                        // when the dialog closes.
                        refreshMainView();
                        dialog.dismiss();
                        makeStatusBarDefault();
                    }
                });
    }

    /**
     * загружает радиостанции с сайта и затем разбирает из них список жанров
     */
    protected void runWebTask() {
        // On success, running on OkHttp's thread, the database cache is cleared, the stations are
        // parsed, and genre parsing is handed to a separate thread.
        okhttp3.Callback cb = new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, IOException e) {
                e.printStackTrace();
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeContainer.setRefreshing(false);
                        Toast.makeText(MainActivity.this, R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeContainer.setRefreshing(false);
                            Toast.makeText(MainActivity.this, R.string.error_network,
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                } else {
                    app.getDbHelperInstance().clearCache();
                    final String responseData = response.body().string();
                    JSONHelper.parseJsonRadios(responseData);
                    runParseGenresTask(responseData);
                }
            }
        };

        //для интернет-радио станции запрашиваются без города
        if (RadioApp.currentMediaType == Constants.MEDIA_INET) {
            HttpHelper.getRadioStations("0", cb);
        } else {
            // Other types pass the current city's id as a decimal string.
            HttpHelper.getRadioStations(String.valueOf(app.loadCurrentCity().getId()), cb);
        }
    }

    /**
     * парсит список жанров в отдельном потоке,
     * результат передаётся в главный поток через Handler
     */
    @SuppressLint("HandlerLeak")
    private void runParseGenresTask(final String jsonString) {
        // Runs on the main looper, so it can touch the dialog's views; the parsed string in the
        // message is not read, and the list is read back from the database using the current
        // genre.
        final Handler genresHandler = new Handler(Looper.getMainLooper()) {
            @Override
            @SuppressWarnings("unchecked")
            public void handleMessage(Message msg) {
                genreList = app.getDbHelperInstance().query().readGenres(app.getCurrentGenre());
                // A null result leaves the dialog without a list.
                if (genreList != null) {
                    initRecView(genreList, Constants.GENRE_DIALOG);
                }
            }
        };

        // Genre parsing runs on its own thread, not on OkHttp's callback thread, and its result
        // reaches the main thread only through genresHandler.
        Thread parseThread = new Thread() {
            @Override
            public void run() {
                //парсим жанры после загрузки данных
                String allGenres = JSONHelper.newInstance(MainActivity.this).parseGenres(jsonString, app, "---");
                Message msg = genresHandler.obtainMessage(1, allGenres);
                genresHandler.sendMessage(msg);
            }
        };

        parseThread.setPriority(Thread.NORM_PRIORITY);
        parseThread.start();
    }

    /**
     * загружает список городов c сайта в отдельном потоке
     */
    private void runCityTask(final int type) {
        // Requests the city list with a new OkHttpClient on each call; the type is passed through
        // to initRecView, where any type other than GENRE_DIALOG is treated as a city choice.
        Request request = new Request.Builder()
                .url("https://stations.example/ajax/Radio/getCities")
                .addHeader("Content-Type", "text/json; Charset=UTF-8")
                .build();

        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, R.string.error_get_cities, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (!response.isSuccessful()) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, R.string.error_get_cities, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // The body is read and parsed on OkHttp's thread; only the list display is
                    // posted to the main thread, and a JSON error is only logged.
                    String json = response.body().string();
                    try {
                        RadioService.citiesList = parseJsonCity(json);
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initRecView(RadioService.citiesList, type);
                            }
                        });
                    } catch (JSONException e) {
                        Log.d("---", e.getLocalizedMessage());
                    }
                }
            }
        });
    }

    /**
     * парсит запрос с сайта получает список всех городов
     *
     * @param json строка json
     * @return массив городов
     */
    private ArrayList<CityGenre> parseJsonCity(String json) throws JSONException {
        // Expects a root object with a "DATA" array of objects holding "id" and "name"; each city
        // is saved to the database and checked when its id equals the current city's. Example:
        // DATA [{id 5}, {id 9}] with current city 9 gives the second entry checked and selectedInd
        // = 1.
        ArrayList<CityGenre> cityList = new ArrayList<>();
        try {
            JSONObject jsonRootObject = new JSONObject(json);
            JSONArray nestedObjects = jsonRootObject.getJSONArray("DATA");

            for (int i = 0; i < nestedObjects.length(); i++) {
                JSONObject jsonObject = nestedObjects.getJSONObject(i);
                CityGenre city = new CityGenre(jsonObject.getInt("id"), jsonObject.getString("name"),
                        jsonObject.getInt("id") == app.loadCurrentCity().getId());
                cityList.add(city);
                RadioApp.getInstance().getDbHelperInstance().query().saveCity(city);
                if (jsonObject.getInt("id") == app.loadCurrentCity().getId()) {
                    selectedInd = i;
                }
            }
        } catch (NullPointerException e) {
            cityList = null;
            Log.d("---", e.getLocalizedMessage());
        }

        return cityList;
    }
}
