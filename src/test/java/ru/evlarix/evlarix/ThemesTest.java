package ru.evlarix.evlarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.evlarix.evlarix.view.SmartTabsCustom.SmartTabLayoutCustom;

/** J14: choosing a colour theme saves activeIndex and screens take its colours on resume. */
@RunWith(AppHost.Runner.class)
public class ThemesTest {

    @Test
    public void chosenThemeIsSavedAndTakenOnResume() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();

        // the selector's themes tab saves the theme and stays open
        ((SmartTabLayoutCustom) main.findViewById(R.id.selectorViewPagerTab)).getTabAt(5).performClick();
        AppHost.settle(300);
        RecyclerView tabList = (RecyclerView) main.findViewById(R.id.themes_list_view);
        tabList.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.container).performClick();
        AppHost.settle(200);
        assertEquals(2, activeIndex(main));
        assertEquals(View.VISIBLE, tabList.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.checked).getVisibility());
        assertFalse(main.isFinishing());

        // FM grid, then menu "Цветовые темы": ThemeSelectorActivity saves the theme and closes
        main.findViewById(R.id.fmBar).performClick();
        AppHost.settle(800);
        main.findViewById(R.id.mainMenuButton).performClick();
        Intent menuIntent = shadowOf(main).getNextStartedActivity();
        Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get()
                .findViewById(R.id.menu_items).findViewWithTag("5").performClick();
        shadowOf(main).receiveResult(menuIntent, Activity.RESULT_CANCELED, null);
        Intent themesIntent = shadowOf(main).getNextStartedActivity();
        ThemeSelectorActivity themes = Robolectric.buildActivity(ThemeSelectorActivity.class, themesIntent).setup().get();
        AppHost.settle(200);
        RecyclerView list = (RecyclerView) themes.findViewById(R.id.themes_list_view);
        list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.container).performClick();
        assertEquals(4, activeIndex(main));
        assertTrue(themes.isFinishing());

        // the FM grid takes theme 4's background and colour when it resumes
        controller.pause().resume();
        AppHost.settle(200);
        View grid = main.findViewById(R.id.containerFMGgrid);
        assertEquals(R.drawable.back_5, shadowOf(grid.getBackground()).getCreatedFromResId());
        assertEquals(ContextCompat.getColor(main, R.color.config_color_1),
                ((ColorDrawable) main.findViewById(R.id.divider_1).getBackground()).getColor());
    }

    private static int activeIndex(Context context) {
        return context.getSharedPreferences("ru.evlarix", Context.MODE_PRIVATE).getInt("activeIndex", -1);
    }

    /** Launches MainActivity with the app's shared lists and modes as on a fresh start; waits for cities and genres. */
    private ActivityController<MainActivity> launch() throws Exception {
        RadioService.citiesList = new ArrayList<>();
        RadioService.genresList = new ArrayList<>();
        RadioService.recentStations = new ArrayList<>();
        RadioService.favStations = new ArrayList<>();
        RadioService.theStation = null;
        RadioApp.currentMediaType = RadioApp.currentFMType = RadioApp.currentInetType = RadioApp.currentAbroadType = 0;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 50 && (RadioService.citiesList.isEmpty() || RadioService.genresList.isEmpty()); i++)
            AppHost.settle(100);
        return controller;
    }
}
