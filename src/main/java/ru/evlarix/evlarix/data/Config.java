/*
 * Holds the selectable themes as parallel arrays indexed by theme number, and keeps the chosen one
 * in static fields. Constructing a Config reads the saved index from the "ru.evlarix" preferences
 * and derives the background and colour resources. configSave changes the index, re-derives both
 * resources and persists the index. Until one of these runs, the static fields stay 0.
 */
package ru.evlarix.evlarix.data;

import android.content.Context;
import android.content.SharedPreferences;

import ru.evlarix.evlarix.R;

public class Config {

    /**
     * There are seven themes. names.length is the bound configRead enforces, and every array below
     * must keep the same length and order so that one index selects a consistent set.
     */
    public static String[] names = {
        "Классический Evlarix", "Берег на Юге", "Земля в иллюминаторе", "Королевский синий",
            "Рассвет на Севере", "Сибирский закат", "Ковер"
    };
    public static int[] iconMarkdown = {
        R.mipmap.ic_markdown, R.mipmap.ic_markdown_blue, R.mipmap.ic_markdown, R.mipmap.ic_markdown,
            R.mipmap.ic_markdown_blue, R.mipmap.ic_markdown, R.mipmap.ic_markdown
    };
    public static int[] iconGrid = {
        R.drawable.icon_grid_white, R.drawable.icon_grid_blue, R.drawable.icon_grid_white, R.drawable.icon_grid_white,
            R.drawable.icon_grid_blue, R.drawable.icon_grid_white, R.drawable.icon_grid_white
    };
    public static int[] iconList = {
        R.drawable.icon_list_white, R.drawable.icon_list_blue, R.drawable.icon_list_white, R.drawable.icon_list_white,
            R.drawable.icon_list_blue, R.drawable.icon_list_white, R.drawable.icon_list_white
    };
    public static int[] iconYoutube = {
        R.drawable.ic_youtube, R.drawable.ic_youtube_blue, R.drawable.ic_youtube, R.drawable.ic_youtube,
            R.drawable.ic_youtube_blue, R.drawable.ic_youtube, R.drawable.ic_youtube
    };
    public static int[] iconGoogle = {
        R.drawable.ic_google, R.drawable.ic_google_blue, R.drawable.ic_google, R.drawable.ic_google,
            R.drawable.ic_google_blue, R.drawable.ic_google, R.drawable.ic_google
    };
    /**
     * Only themes 1 and 4 use config_color_1, so isThemeDark is true for exactly those two.
     */
    public static int[] colors = {
        R.color.config_color_0, R.color.config_color_1, R.color.config_color_0, R.color.config_color_0,
            R.color.config_color_1, R.color.config_color_0, R.color.config_color_0
    };
    public static int[] gridColorsFirst = {
        R.color.config_color_1, R.color.config_color_1, R.color.config_color_2, R.color.config_color_2,
            R.color.config_color_1, R.color.config_color_2, R.color.config_color_2
    };
    public static int[] gridColorsSecond = {
        R.color.config_color_3, R.color.config_color_3, R.color.config_color_0, R.color.config_color_0,
            R.color.config_color_3, R.color.config_color_0, R.color.config_color_0
    };
    public static int[] gridIndexLetters = {
        R.color.config_color_0, R.color.config_color_0, R.color.config_color_2, R.color.config_color_2,
            R.color.config_color_3, R.color.config_color_2, R.color.config_color_2
    };
    private static int[] backgrounds = {
        R.drawable.back_0, R.drawable.back_1, R.drawable.back_2, R.drawable.back_3,
            R.drawable.back_5, R.drawable.back_7, R.drawable.back_8
    };
    public static int[] previews = {
        R.drawable.preview_0, R.drawable.preview_1, R.drawable.preview_2, R.drawable.preview_3,
            R.drawable.preview_5, R.drawable.preview_7, R.drawable.preview_8
    };

    public static int activeIndex;
    public static int resBackground;
    public static int resColor;

    private static void configRead(Context context){
        activeIndex = context.getSharedPreferences("ru.evlarix", Context.MODE_PRIVATE).getInt("activeIndex", 0);
        // A stored index of seven or more falls back to theme 0 and is written back, so the next
        // read agrees.
        if(activeIndex >= names.length) {
            activeIndex = 0;
            configSave(context, activeIndex);
        }
        resBackground = backgrounds[Config.activeIndex];
        resColor = Config.colors[Config.activeIndex];
    }

    // PUBLIC

    public static void configSave(Context context, int selectedIndex) {
        // There is no range check here, so selectedIndex must be 0–6 or the array lookups throw.
        activeIndex = selectedIndex;
        resBackground = backgrounds[Config.activeIndex];
        resColor = Config.colors[Config.activeIndex];

        SharedPreferences.Editor ed = context.getSharedPreferences(
                "ru.evlarix", Context.MODE_PRIVATE
        ).edit();
        ed.putInt("activeIndex", activeIndex);
        // apply writes asynchronously, but the static fields already hold the new theme before the
        // write finishes.
        ed.apply();
    }

    /**
     * Holds no instance state; constructing it only loads the saved theme into the static fields.
     */
    public Config(Context context) { configRead(context); }
    public static boolean isThemeDark() { return Config.resColor != R.color.config_color_0; }
}
