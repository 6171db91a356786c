// Stand-in for the UserX SDK's entry point (pro.userx.UserX).
package pro.userx;

import android.content.Context;

import java.io.File;

public class UserX {

    private static String imagesPath;

    public static void init(Context context) {
        imagesPath = new File(context.getFilesDir(), "userx/images").getPath();
    }

    public static String getImagesPath() {
        return imagesPath;
    }
}
