/*
 * Has the same action-and-station shape as EventRadioControl plus a fourth action, BUFF; a
 * receiver can tell the two apart only by their event type.
 */
package ru.evlarix.evlarix.events;

import ru.evlarix.evlarix.data.RadioStation;

public class EventRadioOtherControl {
    public final Action action;
    public final RadioStation station;

    public EventRadioOtherControl(Action action, RadioStation station) {
        this.action = action;
        this.station = station;
    }

    @Override
    public String toString() {
        return "EventRadioOtherControl{" +
                "action=" + action +
                ", station=" + station +
                '}';
    }

    public enum Action {PLAY, STOP, ENABLED,BUFF}
}
