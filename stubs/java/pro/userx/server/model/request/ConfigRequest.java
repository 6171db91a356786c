// Stand-in for the UserX SDK's config request (pro.userx.server.model.request.ConfigRequest).
package pro.userx.server.model.request;

import android.content.Context;

public class ConfigRequest {

    public String packageName;

    public ConfigRequest(Context context) {
        packageName = context.getPackageName();
    }
}
