package ai.ors.qcanter.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import ai.ors.qcanter.lite.support.LicenseUtil;
import ai.ors.whitenoise.lite.R;

import backend.Backend;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Shared set-up: the backend stand-in on its port, and waits for the app's worker threads. */
public abstract class AppTestSupport {
    protected static final File LOG = new File("target/backend-log.txt");
    protected Backend backend;
    protected final Application app = RuntimeEnvironment.getApplication();

    /** What killed an app thread: on a device an uncaught exception in any thread ends the app. */
    private final List<Throwable> uncaught = new CopyOnWriteArrayList<>();

    @Before
    public void startBackend() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        backend = new Backend(new File("stubs/files"), LOG).start();
        QCanterSplashScreenActivity.canSkipActivation = false;
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stopBackend() throws Exception {
        // lets this test's worker threads post what they still have, so that none lands in the next test
        Thread.sleep(200);
        idle();
        if (backend != null) backend.stop();
        assertTrue("a thread died: " + uncaught, uncaught.isEmpty());
    }

    /** Runs the main looper until the condition holds; worker threads post to it. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        while (true) {
            // one task at a time, so that a state a later task undoes can still be seen
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                if (condition.getAsBoolean()) return;
            }
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service's current player, or null while none is built. */
    protected static MediaPlayer mediaPlayer(WhiteNoiseAudioService service) {
        try {
            Field field = WhiteNoiseAudioService.class.getDeclaredField("mediaPlayer");
            field.setAccessible(true);
            return (MediaPlayer) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the service's noise track has been built and prepared. */
    protected static boolean trackReady(WhiteNoiseAudioService service) {
        MediaPlayer player = mediaPlayer(service);
        return player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.PREPARED;
    }

    /** Lets MediaPlayer.create find the end-of-play sound, as a device would. */
    protected void registerSound() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.sound),
                new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** The launcher, created as the other screens expect it (they read its static instance). */
    protected QCanterSplashScreenActivity splash() {
        return Robolectric.buildActivity(QCanterSplashScreenActivity.class).setup().get();
    }

    /** Records this device's acceptance of the privacy policy with the backend, as the privacy screen does. */
    protected static void acceptPolicy(Activity activity) throws Exception {
        HttpURLConnection put = (HttpURLConnection) new URL("http://localhost:" + Backend.PORT + "/acceptPrivacyPolicy").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(("{\"deviceID\":\"" + LicenseUtil.getDeviceId(activity) + "\"}").getBytes());
        assertEquals(200, put.getResponseCode());
    }

    /** Makes binding to the service fail, so screens stay as they are before it has bound. */
    protected void serviceUnbindable() {
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, WhiteNoiseAudioService.class));
    }

    /** Lets bindService reach the real service, started with the given intent. */
    protected WhiteNoiseAudioService registerService(Intent intent) {
        WhiteNoiseAudioService service = Robolectric.buildService(WhiteNoiseAudioService.class, intent).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WhiteNoiseAudioService.class),
                service.onBind(intent));
        return service;
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The bitmap a player screen shows, or null. */
    protected static Bitmap frame(ImageView screen) {
        return screen.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) screen.getDrawable()).getBitmap() : null;
    }

    /** Waits until the backend's error log holds the text. */
    protected static void waitForLog(String text) {
        waitFor("the log", () -> {
            try {
                return Files.readString(LOG.toPath()).contains(text);
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** The newest dialog on screen that shows the given text, or null. */
    protected static Dialog dialogWith(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && texts(shown.get(i).getWindow().getDecorView()).contains(text)) return shown.get(i);
        }
        return null;
    }

    /** The visible view in a tree whose text is the given one, or null. */
    protected static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of a view tree, joined by newlines. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }
}
