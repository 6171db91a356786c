// Stand-in for the UserX SDK's session record counts (pro.userx.server.model.request.SessionCounts).
package pro.userx.server.model.request;

public class SessionCounts {

    public int images;
    public int actions;
    public int scrolls;
    public int sensors;

    public SessionCounts(int images, int actions, int scrolls, int sensors) {
        this.images = images;
        this.actions = actions;
        this.scrolls = scrolls;
        this.sensors = sensors;
    }
}
