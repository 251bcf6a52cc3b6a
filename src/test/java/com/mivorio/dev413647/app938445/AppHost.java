/*
 * Starts one activity in Robolectric, chosen by the page system property, prints what is visible
 * on it, and saves a rendering of it as a PNG. The steps run in order: start the page through
 * AudioPageTestSupport, walk the decor view tree with print, then draw that same tree into a
 * bitmap the size of the window. print descends only into visible views, writing a TextView's text
 * or a WebView's last loaded URL.
 */
package com.mivorio.dev413647.app938445;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the start command. It runs the app in its host (Robolectric), opens MainActivity or
 * the page named by -Dpage=Class, prints the texts on screen and saves a screenshot under target/.
 * The stand-in stream server runs beside it on localhost:8765, and the app's services and
 * MediaPlayer run as AudioPageTestSupport sets them up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws Exception {
        AudioPageTestSupport device = new AudioPageTestSupport();
        // The name is resolved in this class's package, so -Dpage=Audio535586 loads that activity;
        // a class that is not an Activity fails in asSubclass.
        String page = System.getProperty("page", "MainActivity");
        Class<? extends Activity> type =
            Class.forName(getClass().getPackage().getName() + "." + page).asSubclass(Activity.class);
        Activity activity = device.start(type).get();

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + page + " ==");
        print(root);

        // createBitmap needs a nonzero width and height, so the decor view must already be laid
        // out when start returns.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream fails.
        File png = new File("target", page + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses print as well; empty text prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof WebView) {
            // Only the URL last loaded is printed, not what the page shows.
            System.out.println("[web page] " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
