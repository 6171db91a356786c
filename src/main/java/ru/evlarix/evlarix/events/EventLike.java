/*
 * Carries a like or dislike of one station; both fields are final, so each receiver sees the
 * action and station it was created with.
 */
package ru.evlarix.evlarix.events;

import ru.evlarix.evlarix.data.RadioStation;

public class EventLike {
    public final Action action;
    public final RadioStation station;

    public EventLike(Action action, RadioStation station) {
        this.action = action;
        this.station = station;
    }

    @Override
    public String toString() {
        return "EventLike{" +
                "action=" + action +
                ", station=" + station +
                '}';
    }

    public enum Action {LIKE, DISLIKE}
}
