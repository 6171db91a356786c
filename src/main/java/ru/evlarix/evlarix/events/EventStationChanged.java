/*
 * Carries a single station in a final field that is set at construction.
 */
package ru.evlarix.evlarix.events;

import ru.evlarix.evlarix.data.RadioStation;

public class EventStationChanged {
    public final RadioStation station;

    public EventStationChanged(RadioStation station) {
        this.station = station;
    }
}
