/*
 * Static tables for foreign countries, all keyed by the same 30 integer codes. keys fixes their
 * order, names gives each a Russian label, coords and mountOffset give positions, and lists holds
 * each code's stations. Fields initialize in textual order, so scaleFactor and rightOffset are
 * already set when the tables below build their Coords. getIndex turns a code into its position in
 * keys.
 */
package ru.evlarix.evlarix.data;

import java.util.ArrayList;
import java.util.HashMap;

public class Abroad {

    /**
     * markerHeight is computed once at class initialization as 1.25 × 70 = 87.5, so changing
     * markerWidth later leaves it unchanged.
     */
    public static float markerWidth = 70;
    public static float markerHeight = (float)(1.25 * markerWidth);
    /**
     * Read by the Coords constructor. It is still 1 while the tables below are built, so they hold
     * the literal numbers, and a later change affects only Coords created afterwards.
     */
    public static float scaleFactor = 1;
    /**
     * Copied into mountOffset entries at initialization, so reassigning it later does not move
     * them.
     */
    public static int rightOffset = 60;

    /**
     * The order is not numeric (206 precedes 205, 222 follows 208, 193 sits at position 22), and
     * it is the order getIndex reports. Every code here also has an entry in names, coords,
     * mountOffset and lists.
     */
    public static ArrayList<Integer> keys = new ArrayList<Integer>() {{
        add(194);
        add(195);
        add(196);
        add(197);
        add(198);
        add(199);
        add(200);
        add(201);
        add(202);
        add(203);
        add(204);
        add(206);
        add(205);
        add(207);
        add(208);
        add(222);
        add(209);
        add(210);
        add(211);
        add(212);
        add(213);
        add(214);
        add(193);
        add(215);
        add(216);
        add(217);
        add(218);
        add(219);
        add(220);
        add(221);
    }};
    public static final int RUSSIA_CODE = 214;
    public static HashMap<Integer, String> names = new HashMap<Integer, String>() {{
        put(200, "Германия");
        put(201, "Израиль");
        put(203, "Испания");
        put(206, "Канада");
        put(207, "Кипр");
        put(209, "Латвия");
        put(214, "Россия");
        put(193, "США");
        put(216, "Финляндия");
        put(217, "Франция");
        put(218, "Чехия");
        put(220, "Эстония");
        put(212, "Монте-Карло");
        put(204, "Италия");
        put(213, "Нидерланды");
        put(202, "Индия");
        put(205, "Казахстан");
        put(195, "Азербайджан");
        put(197, "Белоруссия");
        put(211, "Молдова");
        put(199, "Великобритания");
        put(194, "Абхазия");
        put(215, "Таджикистан");
        put(210, "Литва");
        put(196, "Армения");
        put(208, "Киргизстан");
        put(198, "Болгария");
        put(219, "Швейцария");
        put(221, "Южная Корея");
        put(222, "Китай");
    }};
    /**
     * Base position per code, passed through the same scaling as every Coords.
     */
    public static HashMap<Integer, Coords> coords = new HashMap<Integer, Coords>() {{
        put(200, new Coords(410, 160));
        put(201, new Coords(458, 210));
        put(203, new Coords(380, 194));
        put(206, new Coords(160, 145));
        put(207, new Coords(456, 203));
        put(209, new Coords(420, 140));
        put(214, new Coords(550, 130));
        put(193, new Coords(170, 198));
        put(216, new Coords(424, 110));
        put(217, new Coords(390, 173));
        put(218, new Coords(416, 165));
        put(220, new Coords(424, 127));
        put(212, new Coords(400, 182));
        put(204, new Coords(410, 184));
        put(213, new Coords(400, 155));
        put(202, new Coords(545, 245));
        put(205, new Coords(535, 175));
        put(195, new Coords(487, 189));
        put(197, new Coords(440, 157));
        put(211, new Coords(445, 172));
        put(199, new Coords(380, 155));
        put(194, new Coords(470, 180));
        put(215, new Coords(535, 195));
        put(210, new Coords(420, 145));
        put(196, new Coords(478, 189));
        put(208, new Coords(544, 186));
        put(198, new Coords(435, 184));
        put(219, new Coords(403, 173));
        put(221, new Coords(651, 203));
        put(222, new Coords(590, 210));
    }};
    /**
     * The x offset is either rightOffset (60) or 2, and y is always 0.
     */
    public static HashMap<Integer, Coords> mountOffset = new HashMap<Integer, Coords>() {{
        put(200, new Coords(rightOffset, 0));
        put(201, new Coords(2, 0));
        put(203, new Coords(rightOffset, 0));
        put(206, new Coords(rightOffset, 0));
        put(207, new Coords(rightOffset, 0));
        put(209, new Coords(2, 0));
        put(214, new Coords(rightOffset, 0));
        put(193, new Coords(2, 0));
        put(216, new Coords(rightOffset, 0));
        put(217, new Coords(rightOffset, 0));
        put(218, new Coords(2, 0));
        put(220, new Coords(rightOffset, 0));
        put(212, new Coords(2, 0));
        put(204, new Coords(2, 0));
        put(213, new Coords(rightOffset, 0));
        put(202, new Coords(2, 0));
        put(205, new Coords(rightOffset, 0));
        put(195, new Coords(2, 0));
        put(197, new Coords(2, 0));
        put(211, new Coords(2, 0));
        put(199, new Coords(rightOffset, 0));
        put(194, new Coords(rightOffset, 0));
        put(215, new Coords(rightOffset, 0));
        put(210, new Coords(rightOffset, 0));
        put(196, new Coords(2, 0));
        put(208, new Coords(2, 0));
        put(198, new Coords(2, 0));
        put(219, new Coords(rightOffset, 0));
        put(221, new Coords(2, 0));
        put(222, new Coords(2, 0));
    }};
    /**
     * Each code starts with its own empty, mutable list, shared through this static map with every
     * caller.
     */
    public static HashMap<Integer, ArrayList<RadioStation>> lists = new HashMap<Integer, ArrayList<RadioStation>>() {{
        put(200, new ArrayList<RadioStation>());
        put(201, new ArrayList<RadioStation>());
        put(203, new ArrayList<RadioStation>());
        put(206, new ArrayList<RadioStation>());
        put(207, new ArrayList<RadioStation>());
        put(209, new ArrayList<RadioStation>());
        put(214, new ArrayList<RadioStation>());
        put(193, new ArrayList<RadioStation>());
        put(216, new ArrayList<RadioStation>());
        put(217, new ArrayList<RadioStation>());
        put(218, new ArrayList<RadioStation>());
        put(220, new ArrayList<RadioStation>());
        put(212, new ArrayList<RadioStation>());
        put(204, new ArrayList<RadioStation>());
        put(213, new ArrayList<RadioStation>());
        put(202, new ArrayList<RadioStation>());
        put(205, new ArrayList<RadioStation>());
        put(195, new ArrayList<RadioStation>());
        put(197, new ArrayList<RadioStation>());
        put(211, new ArrayList<RadioStation>());
        put(199, new ArrayList<RadioStation>());
        put(194, new ArrayList<RadioStation>());
        put(215, new ArrayList<RadioStation>());
        put(210, new ArrayList<RadioStation>());
        put(196, new ArrayList<RadioStation>());
        put(208, new ArrayList<RadioStation>());
        put(198, new ArrayList<RadioStation>());
        put(219, new ArrayList<RadioStation>());
        put(221, new ArrayList<RadioStation>());
        put(222, new ArrayList<RadioStation>());
    }};

    /**
     * Linear search that returns the position of key in keys, or -1 when it is absent. For
     * example, getIndex(205) is 12 and getIndex(193) is 22. Each Integer is unboxed, so values are
     * compared rather than references.
     */
    public static int getIndex(int key) {
        int result = -1;
        for (int i=0; i < keys.size(); i++) {
            if (key == keys.get(i)) {
                result = i;
                // The 30 codes are distinct, so the first match is the only one.
                break;
            }
        }
        return result;
    }
}
