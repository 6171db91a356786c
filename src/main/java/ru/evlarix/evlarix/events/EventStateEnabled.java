/*
 * Names a single station in an immutable event that carries no other data.
 */
package ru.evlarix.evlarix.events;

import ru.evlarix.evlarix.data.RadioStation;

public class EventStateEnabled {
    public final RadioStation station;

    public EventStateEnabled(RadioStation station) {
        this.station = station;
    }
}
