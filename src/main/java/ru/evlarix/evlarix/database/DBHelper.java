/*
 * Creates the app's SQLite schema of six tables on first open, lets callers wipe the cached
 * tables, and hands out one shared DBQueryManager bound to the writable database. clearCache drops
 * and recreates only the genre and two station-cache tables, so the city, liked and last-station
 * tables keep their rows. query() builds the manager lazily on first use and, whenever the manager
 * reports it is not open, rebinds that same instance to a freshly obtained writable database, so
 * callers always get the one instance.
 */
package ru.evlarix.evlarix.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DBHelper Db helper of application
 */
public class DBHelper extends SQLiteOpenHelper {

    // If you change database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    /**
     * File name that SQLiteOpenHelper opens or creates in the app's database directory.
     */
    public static final String DATABASE_NAME = "evlarix_database";

    /**
     * Null until the first query() call; then reused for the life of this helper.
     */
    private DBQueryManager queryManager;

    public DBHelper(Context context) {
        // The null cursor factory means the default cursors are used; SQLiteOpenHelper compares
        // DATABASE_VERSION with the stored version to decide between onCreate and onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Таблица городов
    public static final String TABLE_NAME_CITY = " table_city ";

    // Таблица жанров
    public static final String TABLE_NAME_GENRES = " table_genres ";

    // Таблица кеша станций
    public static final String TABLE_NAME_CACHE_STATIONS = " cache_station ";

    // Таблица кеша станций int
    public static final String TABLE_NAME_CACHE_STATIONS_INT = " cache_station_int ";

    // Таблица избранных
    public static final String TABLE_NAME_LIKED_STATIONS = " liked_station ";

    // Таблица последнего состояния
    public static final String TABLE_NAME_LAST_STATIONS = " last_station ";

    /**
     * Name of the primary-key column used in every create script below.
     */
    public static final String ID = "_id";

    // Таблица City
    public static final String CITY_NAME = "city_name";
    public static final String CITY_FLAG = "city_flag";
    public static final String CITY_ID = "city_id";

    // Таблица Genres
    public static final String GENRE_NAME = "genre_name";
    public static final String GENRE_FLAG = "genre_flag";

    // Станции
    public static final String STATION_NAME = "station_name";
    public static final String STATION_URL_STREAM = "station_url";
    public static final String STATION_FREQ = "station_freq";
    public static final String STATION_SMALL_ICON = "small_icon";
    public static final String STATION_ORIGIN_ICON = "origin_icon";
    /**
     * The value must match the column name spelled this way in all four station create scripts, or
     * queries built from it will name a missing column.
     */
    public static final String STATION_GENRES = "jenres";

    /**
     * Only last_station has this column; there _id autoincrements, so the station's own id is kept
     * here instead.
     */
    public static final String STATION_ID = "station_id";


    // Таблица City
    public static final String SQL_SCRIPT_CREATE_TABLE_CITY =
            "CREATE TABLE IF NOT EXISTS table_city (_id INTEGER PRIMARY KEY, city_name TEXT NOT NULL, city_flag INTEGER NOT NULL);";

    // Таблица Genres
    public static final String SQL_SCRIPT_CREATE_TABLE_GENRE =
            "CREATE TABLE IF NOT EXISTS table_genres (_id INTEGER PRIMARY KEY, genre_name TEXT NOT NULL, genre_flag INTEGER NOT NULL, city_id INTEGER );";

    // Таблица кеша списка станций
    public static final String SQL_SCRIPT_CREATE_CACHE_STATIONS =
            "CREATE TABLE IF NOT EXISTS cache_station (_id INTEGER PRIMARY KEY, station_name TEXT NOT NULL, city_id INTEGER NOT NULL, station_url TEXT NOT NULL, station_freq REAL NOT NULL, small_icon TEXT NOT NULL, origin_icon TEXT NOT NULL, jenres TEXT NOT NULL);";

    // Таблица кеша станций int
    public static final String SQL_SCRIPT_CREATE_CACHE_STATIONS_INT =
            "CREATE TABLE IF NOT EXISTS cache_station_int (_id INTEGER PRIMARY KEY, station_name TEXT NOT NULL, city_id INTEGER NOT NULL, station_url TEXT NOT NULL, station_freq REAL NOT NULL, small_icon TEXT NOT NULL, origin_icon TEXT NOT NULL, jenres TEXT NOT NULL);";

    // Таблица избранных
    public static final String SQL_SCRIPT_CREATE_LIKED_STATIONS =
            "CREATE TABLE IF NOT EXISTS liked_station (_id INTEGER PRIMARY KEY, station_name TEXT NOT NULL, city_id INTEGER NOT NULL, station_url TEXT NOT NULL, station_freq REAL NOT NULL, small_icon TEXT NOT NULL, origin_icon TEXT NOT NULL, jenres TEXT NOT NULL);";

    // Таблица последнего состояния
    public static final String SQL_SCRIPT_CREATE_LAST_STATIONS =
            "CREATE TABLE IF NOT EXISTS last_station (_id INTEGER PRIMARY KEY AUTOINCREMENT, station_id INTEGER NOT NULL, station_name TEXT NOT NULL, city_id INTEGER NOT NULL, station_url TEXT NOT NULL, station_freq REAL NOT NULL, small_icon TEXT NOT NULL, origin_icon TEXT NOT NULL, jenres TEXT NOT NULL);";



    /**
     * Runs once, when the database file does not yet exist; later schema changes would have to go
     * through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(SQL_SCRIPT_CREATE_TABLE_CITY);
        sqLiteDatabase.execSQL(SQL_SCRIPT_CREATE_TABLE_GENRE);
        sqLiteDatabase.execSQL(SQL_SCRIPT_CREATE_CACHE_STATIONS);
        sqLiteDatabase.execSQL(SQL_SCRIPT_CREATE_CACHE_STATIONS_INT);
        sqLiteDatabase.execSQL(SQL_SCRIPT_CREATE_LIKED_STATIONS);
        sqLiteDatabase.execSQL(SQL_SCRIPT_CREATE_LAST_STATIONS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Drop and recreate empties the three tables in one step without deleting row by row.
     */
    public void clearCache(){
        dropTable(getWritableDatabase(), TABLE_NAME_CACHE_STATIONS);
        dropTable(getWritableDatabase(), TABLE_NAME_GENRES);
        dropTable(getWritableDatabase(), TABLE_NAME_CACHE_STATIONS_INT);

        // The tables must be recreated right after the drops, because later inserts and queries on
        // them would fail on a missing table.
        getWritableDatabase().execSQL(DBHelper.SQL_SCRIPT_CREATE_TABLE_GENRE);
        getWritableDatabase().execSQL(DBHelper.SQL_SCRIPT_CREATE_CACHE_STATIONS);
        getWritableDatabase().execSQL(DBHelper.SQL_SCRIPT_CREATE_CACHE_STATIONS_INT);
    }

    public void dropTable(SQLiteDatabase db, String tableName){
        // The table-name constants carry leading and trailing spaces, which SQLite ignores, so
        // plain concatenation forms valid SQL.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    public DBQueryManager query() {
        // First call: wrap the writable database and return at once.
        if (queryManager == null) {
            queryManager = new DBQueryManager(getWritableDatabase());
            return queryManager;
        }

        // An open manager is returned unchanged, so callers share its database handle.
        if (queryManager.isOpen()) {
            return queryManager;
        }

        // A closed manager gets a new writable database rather than a new instance, so anything
        // holding the old reference keeps working.
        queryManager.setDatabase(getWritableDatabase());
        return queryManager;
    }
}
