// Stand-in for the UserX SDK's session upload request (pro.userx.server.model.request.SessionUploadRequest).
package pro.userx.server.model.request;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SessionUploadRequest {

    public String packageName;
    public String aid;
    public String sdkVersion;
    public String usid;
    public List<SessionData> sessions = new ArrayList<>();
    public List<ActionData> actions = new ArrayList<>();
    public List<ScrollData> scrolls = new ArrayList<>();
    public List<SensorData> sensors = new ArrayList<>();
    public List<TouchData> touches = new ArrayList<>();
    public List<ImageData> images = new ArrayList<>();

    public SessionUploadRequest(Context context, String aid, String sdkVersion, String usid) {
        packageName = context.getPackageName();
        this.aid = aid;
        this.sdkVersion = sdkVersion;
        this.usid = usid;
    }
}
