/*
 * Runs the app under Robolectric and reports what it shows. It launches MainActivity and settles
 * for 5 s. It then prints the visible texts of the window, of any dialog still showing and of the
 * latest toast. Next it taps the FM bar, settles 4 s and prints the window again. Finally it draws
 * the window into an ARGB bitmap and writes it as a PNG to target/screen.png. Native graphics mode
 * makes that drawing produce real pixels.
 */
package ru.evlarix.evlarix;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric with the stand-in server: launches MainActivity, lets it settle,
 * taps the FM bar, prints the texts on screen and saves a screenshot to target/screen.png.
 */
@RunWith(AppHost.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    public static void main(String[] args) {
        // JUnitCore runs the class as a test, so the runner, graphics mode and screen qualifiers
        // also apply when it is started from main.
        JUnitCore.main(StartApp.class.getName());
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(5000);

        View screen = activity.getWindow().getDecorView();
        print(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog that was already dismissed, so only a showing one is
        // printed.
        if (dialog != null && dialog.isShowing()) print(dialog.getWindow().getDecorView());
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.fmBar).performClick();
        AppHost.settle(4000);
        print(screen);

        // The bitmap takes the decor view's laid-out size. The PNG format is lossless, so compress
        // ignores the quality value of 100.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist. try-with-resources
        // closes the file even when compress fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }

    private static void print(View view) {
        // A hidden view is skipped together with its whole subtree. Otherwise texts are printed
        // depth first, in child order.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
