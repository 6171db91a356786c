// Stand-in for the UserX SDK's app icon upload request (pro.userx.server.model.request.AppIconRequest).
package pro.userx.server.model.request;

import android.content.Context;

public class AppIconRequest {

    public String packageName;
    public String icon;

    public AppIconRequest(Context context, String icon) {
        packageName = context.getPackageName();
        this.icon = icon;
    }
}
