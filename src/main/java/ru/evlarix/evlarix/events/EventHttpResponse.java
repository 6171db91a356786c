/*
 * An immutable result of an HTTP request, tied to its caller by requestID and marked as success or
 * failure. Creating one logs it at once through EventLogger, which prints its toString.
 */
package ru.evlarix.evlarix.events;

public class EventHttpResponse {
    public final String requestID;
    public final String response;  // response body
    public final boolean success;

    public EventHttpResponse(String requestID, String response, boolean success) {
        this.requestID = requestID;
        this.response = response;
        this.success = success;
        EventLogger.log(this, "");
    }

    @Override
    public String toString() {
        return "EventHttpResponse{" +
                ", requestID='" + requestID
                + "', success=" + success
                + ", response='" + response + '\''
                + '}';
    }
}
