/*
 * Signals that media changed; CHANGED is the only action, so receiving the event carries the whole
 * message.
 */
package ru.evlarix.evlarix.events;

public class EventMediaChanged {
    public final Action action;

    public EventMediaChanged(Action action) {
        this.action = action;
    }

    @Override
    public String toString() {
        return "EventRadioOtherControl{" +
                "action=" + action
                + '}';
    }

    public enum Action {CHANGED}
}
