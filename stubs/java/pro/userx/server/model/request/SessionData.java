// Stand-in for the UserX SDK's session record (pro.userx.server.model.request.SessionData).
package pro.userx.server.model.request;

import com.google.gson.JsonObject;

public class SessionData {

    public String sessionId;
    public Long startTime;
    public JsonObject metadata;
    public SessionCounts counts;

    public SessionData(String sessionId, Long startTime, JsonObject metadata, SessionCounts counts) {
        this.sessionId = sessionId;
        this.startTime = startTime;
        this.metadata = metadata;
        this.counts = counts;
    }

    public String getSessionId() {
        return sessionId;
    }

    public JsonObject getMetadata() {
        return metadata;
    }

    public void setCounts(SessionCounts counts) {
        this.counts = counts;
    }
}
