/*
 * Settings overlay where the user picks a media type, a view mode for that type and a city,
 * writing each choice straight into static fields of RadioApp and RadioService. Media type and
 * view mode taps end in dismissActivity, which closes the screen after a short delay and asks
 * RadioApp.mainActivity to refresh. A city tap arrives through the OnItemClickListener callback
 * from CityGenreAdapter, updates the shared current city and closes the screen. The close button,
 * taps on the transparent area and swipes up on either handle all route through onBackPressed,
 * which finishes with a fade.
 */
package ru.evlarix.evlarix;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;

import ru.evlarix.evlarix.adapters.CityGenreAdapter;
import ru.evlarix.evlarix.adapters.OnItemClickListener;
import ru.evlarix.evlarix.data.Constants;
import ru.evlarix.evlarix.view.OnSwipeTouchListener;

/**
 Settings screen
 */

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class SettingsActivity extends AppCompatActivity implements OnItemClickListener {

    /**
     * Same view as cityLabelView in onCreate; kept as a field so the city tap handler can update
     * it.
     */
    TextView cityLabel;
    ImageView selectCityArrow;
    RecyclerView recyclerView;
    LinearLayout cityListContainer;
    CityGenreAdapter cityListAdapter;
    /**
     * Index i of these labels is the tab position that onTabSelect case i maps to MEDIA_FM,
     * MEDIA_INET or MEDIA_ABROAD.
     */
    String[] mediaTitle = {"FM-радио", "Интернет", "Russia TAM"};
    /**
     * The selected index here is stored separately per media type in currentFMType,
     * currentInetType or currentAbroadType.
     */
    String[] viewTitle = {"Сеткой вещания", "Списком каналов"};

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Called right after finish so the fade replaces the default closing animation.
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_settings);

        cityListContainer =     (LinearLayout)      findViewById(R.id.cityListContainer);
        selectCityArrow =       (ImageView)         findViewById(R.id.selectCityArrow);
        cityLabel =             (TextView)          findViewById(R.id.cityLabel);
        TextView goToMainScreen =   (TextView)      findViewById(R.id.goToMainScreen);
        // Looks up the same R.id.cityLabel as cityLabel above.
        TextView cityLabelView =    (TextView)      findViewById(R.id.cityLabel);
        TextView selectCityLabel =  (TextView)      findViewById(R.id.selectCityLabel);

        cityLabelView.setText(RadioService.theCity.getName());

        // Both the city name and its caption toggle the city list through one shared listener.
        cityLabelView.setOnClickListener(citySelectorListener);
        selectCityLabel.setOnClickListener(citySelectorListener);

        ImageView closeSettingsView = (ImageView)   findViewById(R.id.settingsButton);
        closeSettingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Tap transparent container through which setting views are visible
        findViewById(R.id.transparentContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        goToMainScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioApp.currentMediaType = Constants.MEDIA_MAIN_SELECTOR;
                dismissActivity();
            }
        });

        // Swipe up on the handle to return
        findViewById(R.id.handleContainer).setOnTouchListener(new OnSwipeTouchListener(SettingsActivity.this) {
            @Override
            public void onSwipeTop() {
                onBackPressed();
            }
        });
        // Swiping up on the city list handle closes the whole screen, not only the list.
        findViewById(R.id.cityListHandleContainer).setOnTouchListener(new OnSwipeTouchListener(SettingsActivity.this) {
            @Override
            public void onSwipeTop() {
                onBackPressed();
            }
        });

        // Media type and view mode tabs
        final SegmentTabLayout mediaSettingsTabs = (SegmentTabLayout) findViewById(R.id.mediaSettingsTab);
        final SegmentTabLayout mediaViewTabs = (SegmentTabLayout) findViewById(R.id.viewSettingsTab);


        mediaSettingsTabs.setTabData(mediaTitle);
        mediaViewTabs.setTabData(viewTitle);

        // Must run before the listeners are attached, so setting the initial tab does not trigger
        // a selection. Types past the three tabs (history, favourites, search) show the last
        // FM, internet or abroad type instead.
        mediaSettingsTabs.setCurrentTab(RadioApp.currentMediaType < 3 ? RadioApp.currentMediaType : RadioApp.lastMediaType);

        // For media types outside the three tabs no case matches, so the view tab is not set here.
        switch (RadioApp.currentMediaType) {
            case Constants.MEDIA_FM:
                mediaViewTabs.setCurrentTab(RadioApp.currentFMType);
                break;
            case Constants.MEDIA_INET:
                mediaViewTabs.setCurrentTab(RadioApp.currentInetType);
                break;
            case Constants.MEDIA_ABROAD:
                mediaViewTabs.setCurrentTab(RadioApp.currentAbroadType);
                break;
        }

        mediaSettingsTabs.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Example: tapping tab 1 sets the media type to MEDIA_INET and moves the view tab
                // to the stored currentInetType before the delayed close.
                switch (position) {
                    case 0:
                        RadioApp.currentMediaType = Constants.MEDIA_FM;
                        mediaViewTabs.setCurrentTab(RadioApp.currentFMType);
                        break;
                    case 1:
                        RadioApp.currentMediaType = Constants.MEDIA_INET;
                        mediaViewTabs.setCurrentTab(RadioApp.currentInetType);
                        break;
                    case 2:
                        RadioApp.currentMediaType = Constants.MEDIA_ABROAD;
                        mediaViewTabs.setCurrentTab(RadioApp.currentAbroadType);
                        break;
                }
                dismissActivity();
            }
            @Override
            public void onTabReselect(int position) {
            }
        });

        mediaViewTabs.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // The position is stored under whichever media type is current; if that is none of
                // the three, nothing is stored but the screen still closes.
                switch (RadioApp.currentMediaType) {
                    case Constants.MEDIA_FM:
                        RadioApp.currentFMType = position;
                        break;
                    case Constants.MEDIA_INET:
                        RadioApp.currentInetType = position;
                        break;
                    case Constants.MEDIA_ABROAD:
                        RadioApp.currentAbroadType = position;
                        break;
                }
                dismissActivity();
            }
            @Override
            public void onTabReselect(int position) {
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.settingsCityList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Gets the same RadioService.citiesList that onClick indexes, so an adapter position maps
        // directly to a city; this activity is passed as the click listener.
        cityListAdapter = new CityGenreAdapter(this, RadioService.citiesList, this, true, RadioService.theCity.getId());
        recyclerView.setAdapter(cityListAdapter);
    }

    /**
     * Posts to a Handler on the calling (main) thread, so finish, the fade and the main screen
     * refresh all run 230 ms later in that order; RadioApp.mainActivity must be set by then.
     */
    public void dismissActivity() {
        // update the main list and finish
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);

                // refresh the main screen
                RadioApp.mainActivity.refreshMainView();
            }
        }, 230L);
    }

    @Override
    public void onClick(View v, int position) {

        // Replaces the shared current city, which the adapter and label below read back.
        RadioService.theCity = RadioService.citiesList.get(position);
        RadioApp.instance.setCurrentCity(RadioService.theCity);
        cityLabel.setText(RadioService.theCity.getName());
        cityListAdapter.notifyDataSetChanged();
        // The list is visible when one of its rows is tapped, so this toggle hides it and resets
        // the arrow.
        handleCitySelectorTap();
        // The main screen is refreshed at once only in FM mode; other media types get no refresh
        // from this tap.
        if (RadioApp.currentMediaType == Constants.MEDIA_FM)
            RadioApp.mainActivity.refreshMainView();

        onBackPressed();
    }

    /**
     * Toggles the list between VISIBLE and INVISIBLE, so it keeps its layout space while hidden;
     * the arrow turns to 90 degrees when open and back to 0. Any state other than VISIBLE,
     * including GONE, counts as closed and opens the list.
     */
    void handleCitySelectorTap() {
        if (cityListContainer.getVisibility() == View.VISIBLE) {
            cityListContainer.setVisibility(View.INVISIBLE);
            selectCityArrow.setRotation(0);
        } else {
            cityListContainer.setVisibility(View.VISIBLE);
            selectCityArrow.setRotation(90);
        }
    }

    /**
     * A field initializer runs at construction, before onCreate, so this listener already exists
     * when onCreate attaches it.
     */
    View.OnClickListener citySelectorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) { handleCitySelectorTap(); }
    };
}
