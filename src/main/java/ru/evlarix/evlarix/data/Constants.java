/*
 * Shared settings: JSON field keys, server endpoints, view-mode and screen identifiers, activity
 * request codes, time spans and status strings.
 */
package ru.evlarix.evlarix.data;

public class Constants {

    public static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 4.4; Nexus 5 Build/_BuildID_) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36";

    public static final int DISK_CACHE_SIZE = 50;

    public static final String JSON_FIELD_ID = "id";
    public static final String JSON_FIELD_NAME = "name";
    public static final String JSON_FIELD_ORIGIN = "original";
    public static final String JSON_FIELD_IMAGE = "image";
    public static final String JSON_FIELD_URL_RADIO = "url_audio";
    public static final String JSON_FIELD_RADIOS = "radios";
    public static final String JSON_FIELD_JENRES = "jenres";
    /**
     * Both JENRES and GENRES hold "jenres", so either one names the same JSON key.
     */
    public static final String JSON_FIELD_GENRES = "jenres";
    public static final String JSON_FIELD_DATA = "DATA";
    public static final String JSON_FIELD_FM_RADIO = "fm_radio";
    public static final String JSON_FIELD_ICON = "icon";

    /**
     * Every endpoint shares the URL_INDEX host, and the abroad endpoint already carries a query
     * parameter.
     */
    public static final String URL_INDEX = "https://stations.example";
    public static final String URL_CITIES = "https://stations.example/ajax/Radio/getCities";
    public static final String URL_CITY_STATIONS = "https://stations.example/ajax/Radio/getCityData";
    public static final String URL_COUNTRIES_STATIONS = "https://stations.example/ajax/Radio/getAbroad?getRadios";
    public static final String URL_ADVERTISING = "https://stations.example/ajax/Radio/getAdvertising";

    public static final int SEARCH_INTERNET_STATIONS = 0;
    /**
     * Every section uses 0 for grid and 1 for list.
     */
    public static final int INET_TYPE_GRID = 0;
    public static final int INET_TYPE_LIST = 1;
    public static final int ABROAD_TYPE_GRID = 0;
    public static final int ABROAD_TYPE_LIST = 1;
    public static final int FM_TYPE_GRID = 0;
    public static final int FM_TYPE_LIST = 1;
    public static final int ALL_GENRES = 0;
    /**
     * Thirty headers: "#", thirteen Latin letters, then sixteen Cyrillic letters. Look-alikes such
     * as Latin "A" and Cyrillic "А" are different characters.
     */
    public static final String[] INDICES = {"#", "A", "D", "F", "G", "K", "M", "N", "P", "R", "S", "T", "U", "V", "А", "Б", "Г", "Д", "К", "Л", "М", "Н", "О", "П", "Р", "С", "Т", "Ш", "Э", "Я"};
    /**
     * These sentinels are distinct from ALL_GENRES (0), so all three compare unequal.
     */
    public static final int GENRE_NOT_SELECTED = -1000;
    public static final int ALL_STATIONS = 100500;

    public static final boolean SHOW_PICASSO_INDICATORS = false;

    public static final int SECONDS_TO_OK_HTTP_TIME_OUT = 30;
    public static final int STATION_BUFFER_SIZE = 10;

    public static final int GENRE_DIALOG = 1;
    public static final int CITY_DIALOG = 2;

    /**
     * Screen identifiers run 0–10, and the negative MENU_ values below cannot collide with them.
     */
    public static final int MEDIA_FM = 0;
    public static final int MEDIA_INET = 1;
    public static final int MEDIA_ABROAD = 2;
    public static final int MEDIA_RECENT = 3;
    public static final int MEDIA_FAV = 4;
    public static final int MEDIA_SEARCH = 5;
    public static final int MEDIA_THEMES = 6;
    public static final int MEDIA_MAIN_SELECTOR = 7;
    public static final int MEDIA_MENU = 8;
    public static final int MEDIA_SETTINGS = 9;
    public static final int MEDIA_ABOUT = 10;

    public static final int MENU_CALL_SEARCH = -3;
    public static final int MENU_CALL_SETTINGS = -2;
    public static final int MENU_NO_ITEM_SELECTED = -1;

    /**
     * Spans in seconds: 86400 and 259200. THREE_DAYS reads ONE_DAY during initialization, so it
     * must stay declared after it.
     */
    public static long ONE_DAY = 24 * 60 * 60;
    public static long THREE_DAYS = 3 * Constants.ONE_DAY;

    public static int RC_SELECT_FM_VIEW = 1001;
    /**
     * This value and RC_SELECT_ABROAD_VIEW are both 2001, so a result carrying 2001 matches
     * either.
     */
    public static int RC_SELECT_INET_VIEW = 2001;
    public static final int RC_SELECT_ABROAD_VIEW = 2001;
    public static int RC_SELECT_MEDIA = 1000;
    public static int RC_SELECT_SEARCH = 3000;
    public static int RC_SELECT_MENU = 4000;

    public static final String SUCCESS_READ_DB = "SUCCESS READ DB";
    public static final String ERROR_READ_DB = "ERROR_READ_DB";
    public static final String ERROR_PARSING_JSON = "ERROR PARSING JSON";
    public static final String SUCCESS_PARSING_JSON = "SUCCESS PARSING JSON";
    public static final String SUCCESS_SAVE_ID_DB = "SUCCESS SAVE ID DB";
    public static final String ERROR_SAVE_ID_DB = "ERROR SAVE ID DB";
}
