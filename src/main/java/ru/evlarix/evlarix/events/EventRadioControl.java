/*
 * Carries a play, stop or enable action for one station; the station field says which one, and
 * toString shows both for logging.
 */
package ru.evlarix.evlarix.events;

import ru.evlarix.evlarix.data.RadioStation;

public class EventRadioControl {
    public final Action action;
    public final RadioStation station;

    public EventRadioControl(Action action, RadioStation station) {
        this.action = action;
        this.station = station;
    }

    @Override
    public String toString() {
        return "EventRadioControl{" +
                "action=" + action +
                ", station=" + station +
                '}';
    }

    public enum Action {PLAY, STOP, ENABLED}
}
