/*
 * Chooses the constructor's ordering: cities gets the filtered, prefixed list, and any other value
 * is treated as genres.
 */
package ru.evlarix.evlarix.adapters;

public enum SearchSelectorType {
    cities,
    genres
}
