/*
 * Runs the app under Robolectric as a command rather than as a check. start() builds the activity
 * named by the start.activity system property, or the splash by default. It then follows each
 * activity that screen starts, building it with its intent, until three seconds pass with no new
 * one, and prints any intent that has no component. At the end it prints the texts of the final
 * screen and of any showing dialog, and draw() paints both onto a 540 by 960 PNG.
 */
package ai.ors.qcanter.lite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (`./start [activity]`, see README), not a test: opens the launcher, or the
 * named activity, under Robolectric with the backend stand-in running, follows the activities it
 * starts as a device would until the screen settles, then prints what it shows and saves
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestSupport {
    /**
     * Size of the saved PNG; draw() also uses it to measure and center each view.
     */
    private static final int WIDTH = 540, HEIGHT = 960;

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        registerService(new Intent(app, WhiteNoiseAudioService.class).putExtra("configFile", "default.properties"));
        String name = System.getProperty("start.activity", "QCanterSplashScreenActivity");
        // The name is resolved in this class's package, so start.activity must be a simple class
        // name such as MainActivity.
        Activity current = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + name)).setup().get();
        long quietSince = System.nanoTime();
        // The three-second window restarts each time a new activity is built. The 50 ms sleep
        // gives background threads time to post work between idles.
        while (System.nanoTime() - quietSince < 3_000_000_000L) {
            idle();
            Intent next = nextStarted(current);
            if (next != null && next.getComponent() != null) {
                current = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
                quietSince = System.nanoTime();
            } else if (next != null) {
                System.out.println("[opened] " + next.getAction() + " " + next.getDataString());
            }
            Thread.sleep(50);
        }
        // A dialog is drawn and printed only while it is still showing.
        Dialog dialog = latestDialog() != null && latestDialog().isShowing() ? latestDialog() : null;
        System.out.println("[screen] " + current.getClass().getSimpleName() + "\n" + texts(current.getWindow().getDecorView()));
        if (dialog != null) System.out.println("[dialog]\n" + texts(dialog.getWindow().getDecorView()));

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(current.getWindow().getDecorView(), canvas, View.MeasureSpec.EXACTLY);
        if (dialog != null) draw(dialog.getWindow().getDecorView(), canvas, View.MeasureSpec.AT_MOST);
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[saved] target/screen.png");
    }

    private static void draw(View view, Canvas canvas, int mode) {
        // The screen is measured EXACTLY at 486 + 54 = 540 by 960. A dialog is measured AT_MOST
        // 486 by 960, so it keeps its own size. Centering shifts it by half the leftover space; a
        // 400-wide dialog, for example, moves (540 - 400) / 2 = 70 px.
        view.measure(View.MeasureSpec.makeMeasureSpec(WIDTH * 9 / 10 + (mode == View.MeasureSpec.EXACTLY ? WIDTH / 10 : 0), mode),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, mode));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // save/restore keeps this view's translation from shifting the next view drawn on the same
        // canvas.
        canvas.save();
        canvas.translate((WIDTH - view.getMeasuredWidth()) / 2f, (HEIGHT - view.getMeasuredHeight()) / 2f);
        view.draw(canvas);
        canvas.restore();
    }
}
