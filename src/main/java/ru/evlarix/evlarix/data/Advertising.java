/*
 * Keeps a static in-memory list of advertisement entries parsed from JSON, each tagged with a
 * Type, and hands them out filtered by that type. Only GRID entries respond to onClick, and what
 * they open depends on the link prefix.
 */
package ru.evlarix.evlarix.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.evlarix.evlarix.AdvertisingActivity;

public class Advertising {

    // TYPES

    public enum Type {
        AUDIO, BOTTOM, GRID
    }

    // STATIC FIELDS

    private static ArrayList<Advertising> advertisings = new ArrayList<>();

    // *************************************************************** STATIC METHODS

    public static void add(Type type, JSONObject json) {
        // A null object is dropped silently.
        if (json != null) {
            // The constructor swallows JSONException, so an entry missing a field is still stored
            // with only the fields read before the failure. If id is missing, type stays null and
            // getByType never returns the entry.
            advertisings.add(new Advertising(type, json));
        }
    }

    public static void clear() {
        advertisings.clear();
    }

    public static ArrayList<Advertising> getByType(Type type) {
        // A fresh list is built on each call, in insertion order and empty when nothing matches.
        // Removing items from it leaves the stored list intact.
        ArrayList<Advertising> result = new ArrayList<>();
        for (Advertising item : advertisings) {
            if (item.getType() == type)
                result.add(item);
        }

        return result;
    }

    // NON STATIC FIELDS

    private String name;
    private String link;
    private String file;
    private int id;
    private Type type;

    // CONSTRUCTOR

    private Advertising(Type type, JSONObject json) {
        try {
            this.id = json.getInt("id");
            this.file = json.getString("file");
            this.link = json.getString("mobile_link");
            this.name = json.getString("name");
            this.type = type;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // GETS

    public int getID() { return id; }
    public String getFile() { return file; }
    public String getLink() { return link; }
    public String getName() { return name; }
    private Type getType() { return this.type; }

    // PUBLIC METHODS

    public void onClick(Context context) {
        // For "url:" the remainder opens through ACTION_VIEW. For "block:42" the extra "block"
        // carries "42" to AdvertisingActivity. Any other link does nothing.
        if (type == Type.GRID) {
            if (link.indexOf("url:") == 0) {
                Uri navigateTo = Uri.parse(link.replaceFirst("url:", ""));
                Intent gotoBrowser = new Intent(Intent.ACTION_VIEW, navigateTo);
                context.startActivity(gotoBrowser);
            } else if (link.indexOf("block:") == 0) {
                Intent intent = new Intent(context, AdvertisingActivity.class);
                intent.putExtra("block", link.replaceFirst("block:", ""));
                context.startActivity(intent);
            }
        }
    }
}
