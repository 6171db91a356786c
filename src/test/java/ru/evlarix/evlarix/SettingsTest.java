package ru.evlarix.evlarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.flyco.tablayout.SegmentTabLayout;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import ru.evlarix.evlarix.data.CityGenre;
import ru.evlarix.evlarix.fragments.InetGridFragment;
import ru.evlarix.evlarix.fragments.InetListFragment;

/** J8: SettingsActivity's media and view tabs, "go to main screen" and city list. */
@RunWith(AppHost.Runner.class)
public class SettingsTest {

    @Test
    public void settingsChangeMainScreenAndCity() throws Exception {
        MainActivity main = launch();

        // media tab "Интернет": internet grid
        SettingsActivity settings = openSettings(main);
        tapTab(settings, R.id.mediaSettingsTab, 1);
        // Choosing a tab closes the settings, and the main screen switches to the matching
        // fragment.
        assertTrue(settings.isFinishing());
        assertTrue(top(main) instanceof InetGridFragment);

        // view tab "Списком каналов": internet list
        settings = openSettings(main);
        tapTab(settings, R.id.viewSettingsTab, 1);
        assertEquals(1, RadioApp.currentInetType);
        assertTrue(top(main) instanceof InetListFragment);

        // city list: the tapped city becomes the current one
        settings = openSettings(main);
        settings.findViewById(R.id.cityLabel).performClick();
        AppHost.settle(200);
        RecyclerView cities = (RecyclerView) settings.findViewById(R.id.settingsCityList);
        // Any row works; the third is taken and its name is read back.
        // findViewHolderForAdapterPosition is null if that row is not laid out.
        View row = cities.findViewHolderForAdapterPosition(2).itemView;
        String name = ((TextView) row.findViewById(R.id.row_text_view)).getText().toString();
        row.performClick();
        AppHost.settle(200);
        CityGenre city = RadioApp.getInstance().loadCurrentCity();
        // The chosen city is persisted, not just shown: loadCurrentCity returns it.
        assertEquals(name, city.getName());
        assertTrue(settings.isFinishing());

        // the menu's settings from the favourites list: the internet tab, and the window draws
        AppHost.chooseInMenu(main, "1");
        AppHost.chooseInMenu(main, "-2");
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppHost.settle(100);
        View decor = settings.getWindow().getDecorView();
        // Drawing into a bitmap makes the test fail if drawing the window throws.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(1, ((SegmentTabLayout) settings.findViewById(R.id.mediaSettingsTab)).getCurrentTab());

        // "go to main screen": back to the selector
        settings = openSettings(main);
        // The city chosen above is still the label when settings reopen.
        assertEquals(name, ((TextView) settings.findViewById(R.id.cityLabel)).getText().toString());
        settings.findViewById(R.id.goToMainScreen).performClick();
        AppHost.settle(500);
        assertTrue(settings.isFinishing());
        assertTrue(top(main) instanceof SelectorFragment);
        assertTrue(main.mainSelectorPresented);
    }

    /** Taps MainActivity's settings button and starts the SettingsActivity that it asked for. */
    private SettingsActivity openSettings(MainActivity main) throws Exception {
        main.findViewById(R.id.settingsButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        AppHost.settle(100);
        return settings;
    }

    /** Taps a tab of a SegmentTabLayout and lets the settings close and the main view redraw. */
    private void tapTab(SettingsActivity settings, int tabsId, int tab) throws Exception {
        TextView title = ((SegmentTabLayout) settings.findViewById(tabsId)).getTitleView(tab);
        ((View) title.getParent().getParent()).performClick();
        // 800 ms covers the settings finishing and the fragment change on the main screen.
        AppHost.settle(800);
    }

    private static Fragment top(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.fragmentFrame);
    }

    /** Launches MainActivity with the app's shared lists and modes as on a fresh start; waits for cities and genres. */
    private MainActivity launch() throws Exception {
        // The static lists are emptied so the wait below measures a fresh load, and all view modes
        // start at 0.
        RadioService.citiesList = new ArrayList<>();
        RadioService.genresList = new ArrayList<>();
        RadioService.recentStations = new ArrayList<>();
        RadioService.favStations = new ArrayList<>();
        RadioService.theStation = null;
        RadioApp.currentMediaType = RadioApp.currentFMType = RadioApp.currentInetType = RadioApp.currentAbroadType = 0;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // At most 50 × 100 ms, so 5 s of settling. After that it returns with the lists possibly
        // still empty.
        for (int i = 0; i < 50 && (RadioService.citiesList.isEmpty() || RadioService.genresList.isEmpty()); i++)
            AppHost.settle(100);
        return main;
    }
}
