// Stand-in for the UserX SDK's crash upload request (pro.userx.server.model.request.CrashRequest).
package pro.userx.server.model.request;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CrashRequest {

    public String packageName;
    public List<CrashData> crashes = new ArrayList<>();

    public CrashRequest(Context context) {
        packageName = context.getPackageName();
    }
}
