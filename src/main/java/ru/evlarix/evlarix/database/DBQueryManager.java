/*
 * Wraps a SQLiteDatabase handed in by package code and maps rows of the city, genre and station
 * tables to and from CityGenre and RadioStation objects. Saves are upserts: isItemExistInDB checks
 * for the key, then the save calls insert or update. Station genres are stored as JSON text in one
 * column. objectToContentValues writes that text by hand, and readStationsFromTable both filters
 * on it with LIKE and parses it back. setDatabase swaps the handle used by every query, and close
 * closes the current one.
 */
package ru.evlarix.evlarix.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.evlarix.evlarix.data.CityGenre;
import ru.evlarix.evlarix.data.RadioStation;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class DBQueryManager {

    /**
     * Used by every query; replaced by setDatabase and closed by close.
     */
    private SQLiteDatabase database;

    /**
     * Package-private, so only classes in this package can create a manager.
     */
    DBQueryManager(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Looks up one city by key and returns null when no row matches; the flag column becomes true
     * only for the stored value 1.
     */
    public CityGenre getCity(String cityId) {

        CityGenre city = null;

        String selection = "_id" + " = ?";
        String[] selectionArgs = {cityId};

        // Null columns select every column, so getColumnIndex can find each one by name.
        Cursor cursor = database.query(" table_city ", null, selection, selectionArgs, null, null, null);

        if (cursor.moveToFirst()) {
            city = new CityGenre(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("city_name")),
                    cursor.getInt(cursor.getColumnIndex("city_flag")) == 1
            );
        }

        cursor.close();

        return city;
    }

    /**
     * Returns the first city whose flag column equals 1, or null if none is flagged; with several
     * flagged rows the query has no ORDER BY, so which one comes first is not fixed here.
     */
    public CityGenre getCurrentCity() {

        CityGenre city = null;

        String selection = "city_flag" + " = ?";
        String[] selectionArgs = {String.valueOf(1)};

        Cursor cursor = database.query(" table_city ", null, selection, selectionArgs, null, null, null);

        if (cursor.moveToFirst())
            city = new CityGenre(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("city_name")),
                    cursor.getInt(cursor.getColumnIndex("city_flag")) == 1
            );

        cursor.close();

        return city;
    }

    /**
     * Upserts a city keyed by its id; a null argument becomes a city with id 0 and an empty name,
     * so the row with _id 0 is written instead of the call failing.
     */
    public void saveCity(CityGenre cityGenre) {
        if (cityGenre == null) cityGenre = new CityGenre(0, "");
        ContentValues contentValues = objectToContentValues(cityGenre, " table_city ");

        String whereClause = "_id" + " = ?";
        String[] whereArgs = {String.valueOf(cityGenre.getId())};

        // The check picks update for an existing _id, so that row is changed in place instead of
        // being inserted a second time.
        if (!isItemExistInDB(" table_city ", "_id", String.valueOf(cityGenre.getId()))) {
            database.insert(" table_city ", null, contentValues);
        } else {
            database.update(" table_city ", contentValues, whereClause, whereArgs);
        }
    }

    /**
     * Returns the number of rows removed, 0 when no city has that id.
     */
    public int deleteCity(int id) {
        String whereClause = "_id" + " = ?";
        String[] args = {String.valueOf(id)};

        return database.delete(" table_city ", whereClause, args);
    }

    /**
     * Maps a CityGenre to the columns of the named table and returns empty ContentValues for any
     * other name; the name is matched with == against the same literals saveCity and saveGenre
     * pass.
     */
    private ContentValues objectToContentValues(CityGenre item, String table) {
        ContentValues contentValues = new ContentValues();
        if (table == " table_genres ") {
            contentValues.put("_id", item.getId());
            contentValues.put("genre_name", item.getName());
            // The checked state is stored as 1 or 0, which matches the == 1 test in getCity and
            // getCurrentCity.
            contentValues.put("genre_flag", item.isChecked() ? 1 : 0);
        } else if (table == " table_city ") {
            contentValues.put("_id", item.getId());
            contentValues.put("city_name", item.getName());
            contentValues.put("city_flag", item.isChecked() ? 1 : 0);
        }
        return contentValues;
    }

    private ContentValues objectToContentValues(RadioStation item, String table) {
        ContentValues contentValues = new ContentValues();

        // last_station keeps the station id in station_id and the other tables keep it in _id;
        // readStationsFromTable reads back from the same column.
        if (table == " last_station ")
            contentValues.put("station_id", item.id);
        else
            contentValues.put("_id", item.id);

        contentValues.put("station_name", item.name);
        contentValues.put("city_id", item.cityId);
        contentValues.put("station_url", item.stream);
        contentValues.put("station_freq", item.freq);
        // Both icon columns get the same value; readStationsFromTable reads only origin_icon.
        contentValues.put("small_icon", item.icon);
        contentValues.put("origin_icon", item.icon);

        //genres
        StringBuilder genresStringBuilder = new StringBuilder();
        if (item.genres != null) {
            // For genres {3, 7} this builds {"jenres":[{"id": 3},{"id": 7}]}: each id is added
            // with a trailing comma, and the last comma is then removed. The exact spacing of
            // "id": 3 matters because the genre filter in readStationsFromTable searches for that
            // substring.
            genresStringBuilder.append("{\"jenres\":[");

            for (Integer i : item.genres) {
                genresStringBuilder.append("{\"id\": ").append(String.valueOf(i)).append("},");
            }

            // An empty genres array leaves no comma to remove.
            if (item.genres.length > 0)
                genresStringBuilder.deleteCharAt(genresStringBuilder.lastIndexOf(","));
            genresStringBuilder.append("]}");
        } else {
            // A null genres list is stored as an empty one, so the station still reads back.
            genresStringBuilder.append("{\"jenres\":[]}");
        }
        contentValues.put("jenres", genresStringBuilder.toString());

        return contentValues;
    }

    /**
     * Upserts a genre by id and returns the insert's row id or the update's count of changed rows.
     * An SQLiteException is printed, and the method then returns the default 0.
     */
    public long saveGenre(CityGenre genre) {

        long value = 0;
        ContentValues contentValues = objectToContentValues(genre, " table_genres ");

        try {
            if (!isItemExistInDB(" table_genres ", "_id", String.valueOf(genre.getId()))) {
                value = database.insert(" table_genres ", null, contentValues);
            } else {
                value = database.update(" table_genres ", contentValues, "_id" + " = ?", new String[]{String.valueOf(genre.getId())});
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Returns every genre in two name-ordered groups: names matching the pattern come first, then
     * the rest. When genreChecked is given, only the genre with the same id is marked checked;
     * when it is null, setChecked is never called.
     */
    public ArrayList<CityGenre> readGenres(CityGenre genreChecked) {

        ArrayList<CityGenre> genres = new ArrayList<>();

        String selection = "genre_name" + " LIKE ?";
        // The % wildcards match the pattern anywhere in the name; the second query uses NOT LIKE
        // with the same argument, so the two groups never overlap.
        String[] selectionArgs = {"%Все %"};

        Cursor cursor = database.query(" table_genres ", null, selection, selectionArgs, null, null, "genre_name", null);

        if (cursor.moveToFirst()) {
            do {
                CityGenre genre = new CityGenre(
                        cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("genre_name"))
                );
                if (genreChecked != null)
                    genre.setChecked(genreChecked.getId() == genre.getId());
                genres.add(genre);
            } while (cursor.moveToNext());
        }
        cursor.close();

        selection = "genre_name" + " NOT LIKE ?";
        selectionArgs = new String[]{"%Все %"};

        cursor = database.query(" table_genres ", null, selection, selectionArgs, null, null, "genre_name", null);

        if (cursor.moveToFirst()) {
            do {
                CityGenre genre = new CityGenre(
                        cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("genre_name"))
                );
                if (genreChecked != null)
                    genre.setChecked(genreChecked.getId() == genre.getId());
                genres.add(genre);
            } while (cursor.moveToNext());
        } else cursor.close();

        cursor.close();

        return genres;
    }

    /**
     * Existence is checked in the given table by _id, and an existing row is updated in that table.
     */
    public long saveStation(RadioStation radioStation, String table) {
        // Holds the row id from insert or the count of changed rows from update, whichever branch
        // runs.
        long value;
        if (!isItemExistInDB(table, "_id", String.valueOf(radioStation.id))) {
            ContentValues contentValues = objectToContentValues(radioStation, table);

            value = database.insert(table, null, contentValues);
        } else {
            ContentValues contentValues = objectToContentValues(radioStation, table);
            value = database.update(table, contentValues, "_id" + " = ?",
                    new String[]{String.valueOf(radioStation.id)});
        }
        return value;
    }

    /**
     * Reads stations from the named table, optionally only those tagged with genreId, sorted by
     * orderBy and descending when reverse is set. A genreId of -1 means no filter. The method
     * returns null, not an empty list, when no row matches, and it skips rows whose genre JSON
     * fails to parse.
     */
    public ArrayList<RadioStation> readStationsFromTable(String table, int genreId, String orderBy, boolean reverse, boolean liked, RadioStation currentStation) throws SQLiteException {

        // orderBy is placed in the SQL text without escaping, so it must be a column expression
        // that is valid for the table.
        String orderString = (reverse) ? orderBy + " DESC" : orderBy;

        Cursor cursorStation;
        if (genreId == -1)
            cursorStation = database.query(table, null, null, null, null, null,
                    orderString, null);
        else {
            String selection = "jenres" + " LIKE ?";
            // Matches the text objectToContentValues writes: for genreId 5 the pattern is %{"id":
            // 5}%, and the closing brace stops it from also matching {"id": 50}.
            String[] selectionArgs = {"%" + "{\"id\": " + String.valueOf(genreId) + "}" + "%"};
            cursorStation = database.query(table, null, selection, selectionArgs, null, null,
                    orderString, null);
        }

        if (cursorStation.moveToFirst()) {
            ArrayList<RadioStation> stations = new ArrayList<>();

            do {
                try {
                    JSONObject jsonObject = new JSONObject(cursorStation.getString(cursorStation.getColumnIndex("jenres")));
                    JSONArray jsonArray = jsonObject.getJSONArray("jenres");
                    // Rebuilds the id array from the stored JSON; the text {"jenres":[]} gives an
                    // array of length zero.
                    int[] genres = new int[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        genres[i] = ((JSONObject) jsonArray.get(i)).getInt("id");
                    }

                    // The id comes from station_id for last_station rows and from _id for every
                    // other table, the same split objectToContentValues uses when writing.
                    RadioStation newStation = RadioStation.getOrCreate(
                            (table.equals(" last_station ")) ?
                                    cursorStation.getInt(cursorStation.getColumnIndex("station_id")) :
                                    cursorStation.getInt(cursorStation.getColumnIndex("_id")),
                            cursorStation.getInt(cursorStation.getColumnIndex("city_id")),
                            cursorStation.getString(cursorStation.getColumnIndex("station_name")),
                            "",
                            cursorStation.getString(cursorStation.getColumnIndex("station_url")),
                            cursorStation.getFloat(cursorStation.getColumnIndex("station_freq")),
                            cursorStation.getString(cursorStation.getColumnIndex("origin_icon")),
                            genres);

                    // When liked is true, each returned station is marked liked without a lookup;
                    // otherwise each row needs one more query on the liked stations table.
                    if (liked)
                        newStation.liked = liked;
                    else
                        newStation.liked = isItemExistInDB(" liked_station ", "_id", String.valueOf(newStation.id));

                    // Only the station with the same id as currentStation keeps that station's
                    // state; every other station, or every station when currentStation is null, is
                    // set enabled.
                    if (currentStation != null) {
                        if (currentStation.id == newStation.id)
                            newStation.setState(currentStation.state);
                        else {
                            newStation.setStateEnabled();
                        }
                    } else {
                        newStation.setStateEnabled();
                    }

                    stations.add(newStation);
                } catch (JSONException e) {
                    // A row with bad genre JSON is printed and left out, and the loop goes on to
                    // the next row.
                    e.printStackTrace();
                }
            } while (cursorStation.moveToNext());
            cursorStation.close();
            return stations;
        } else {
            cursorStation.close();
            return null;
        }
    }

    /**
     * Returns true when any row in nameTable has nameField equal to value. An SQLiteException, for
     * example from an unknown table, is printed and reported as false. Only value is bound as a
     * parameter; the table and field names go into the SQL text as given.
     */
    public boolean isItemExistInDB(String nameTable, String nameField, String value) {
        String selection = nameField + " = ?";
        String[] selectionArgs = {value};

        try {
            Cursor cursor = database.query(nameTable, null, selection, selectionArgs, null, null, null);

            if (cursor.moveToFirst()) {
                cursor.close();
                return true;
            }

            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    /**
     * Replaces the handle used by later queries without closing the old one.
     */
    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Closes the current handle; afterwards isOpen reports false until setDatabase supplies
     * another handle.
     */
    public void close() {
        database.close();
    }
}
