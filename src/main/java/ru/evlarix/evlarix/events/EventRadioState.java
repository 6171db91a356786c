/*
 * Pairs a station with an int position; both are final and fixed when the event is created.
 */
package ru.evlarix.evlarix.events;

import ru.evlarix.evlarix.data.RadioStation;

public class EventRadioState {
    public final RadioStation station;
    public final int position;

    public EventRadioState(RadioStation station, int position) {
        this.station = station;
        this.position = position;
    }
}
