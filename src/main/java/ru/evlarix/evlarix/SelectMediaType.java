/*
 * Full-screen picker for the media mode (FM, internet, abroad). A cover tap, a tap on the outer
 * area and the back key all end in setMediaSelection, which resets playback state only when the
 * mode actually changes and then finishes with the chosen value in the result. The activity reads
 * RadioApp.currentMediaType but never writes it; whoever receives the "SelectedMedia" extra
 * applies the change.
 */
package ru.evlarix.evlarix;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import org.greenrobot.eventbus.EventBus;

import ru.evlarix.evlarix.data.CityGenre;
import ru.evlarix.evlarix.data.Constants;
import ru.evlarix.evlarix.events.EventMediaChanged;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class SelectMediaType extends AppCompatActivity {

    private MainActivity mainActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.selector_media_type);
        // A tap on the outer area acts as a cancel: it reselects the current type, so nothing is
        // reset.
        findViewById(R.id.media_type_selector).setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View view) {
                setMediaSelection(RadioApp.currentMediaType);
            }
        });

        // Giving the inner window its own listener makes it clickable, so taps inside it stop
        // there and never reach the outer dismiss listener.
        findViewById(R.id.selector_window).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Consume onClick events
            }
        });

        // Обложки режимов
        findViewById(R.id.cover_fm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMediaSelection(Constants.MEDIA_FM);
            }
        });

        findViewById(R.id.cover_inet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMediaSelection(Constants.MEDIA_INET);
            }
        });


        findViewById(R.id.cover_abroad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMediaSelection(Constants.MEDIA_ABROAD);
            }
        });

        // Установим чекбоксы

        ImageView[] checkBoxes = new ImageView[]{
                (ImageView) findViewById(R.id.check_0),
                (ImageView) findViewById(R.id.check_1),
                (ImageView) findViewById(R.id.media_check_2)
        };
        // Only the active mode's checkbox turns blue; currentMediaType must be 0, 1 or 2 here, or
        // it indexes past this three-element array and throws.
        checkBoxes[RadioApp.currentMediaType].setImageDrawable(ContextCompat.getDrawable(SelectMediaType.this, R.drawable.check_blue));
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBackPressed() {
        setMediaSelection(RadioApp.currentMediaType);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Zero animation resources suppress the transition when this screen leaves.
        overridePendingTransition(0, 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    void setMediaSelection(int selection) {
        // Recorded on every call, so after a cancel lastMediaType equals currentMediaType.
        RadioApp.lastMediaType = RadioApp.currentMediaType;

        // For a new mode, the steps run in this order: stop any playing station, reset the genre
        // to the all-genres entry, clear the station, post EventMediaChanged, and drop the
        // notification.
        if(RadioApp.currentMediaType != selection) {
            if (RadioService.theStation != null) {
                RadioApp.getInstance().stopRadio();
            }
            RadioApp.getInstance().setCurrentGenre(new CityGenre(Constants.ALL_GENRES, "Все жанры"));
            RadioService.theStation = null;
            EventBus.getDefault().post(new EventMediaChanged(EventMediaChanged.Action.CHANGED));

            RadioApp.getInstance().cancelNotification();
        }

        Intent resultIntent = new Intent();
        resultIntent.putExtra("SelectedMedia", selection);
        // The result is RESULT_OK even for the back key and outer taps, so a caller detects a
        // cancel only by comparing the extra with the current type.
        setResult(Activity.RESULT_OK, resultIntent);

        finish();
    }

}
