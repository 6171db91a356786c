package ru.evlarix.evlarix.fragments;

/**
 * Callback for clicks on a country row, with the country key used to look up that country's
 * name.
 */
public interface AbroadListItemClickListener {
    void recyclerAbroadListClicked(int countryKey);
}
