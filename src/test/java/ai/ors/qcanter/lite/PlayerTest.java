/*
 * Drives the player screen end to end under Robolectric. Each test builds the screen through
 * player(), which first lets the splash finish, then writes a short config and a data file of 0xff
 * bytes into the app's files directory, then launches the screen with the chooser's extras. The
 * tests click the play view and watch the countdown text, the frames drawn into the image view,
 * the vibrator and the screen's finish. clocks() is snapshotted before building and polled at the
 * end, so each test checks that the Clock thread it started ends with the screen.
 */
package ai.ors.qcanter.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.ors.whitenoise.lite.R;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The main version's player, QCanterActivity, with a short config and a known data file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTest extends AppTestSupport {

    /**
     * Returns a fully set-up player, with fullMode passed as the isFullMode extra. The config is
     * written only after the splash has finished. The started-activity queue is cleared so that a
     * later nextStarted(player) sees what the player started, not the splash's next screen.
     */
    private QCanterActivity player(boolean fullMode) throws Exception {
        QCanterSplashScreenActivity splash = splash();
        waitFor("the privacy check", splash::isFinishing);
        shadowOf(app).clearNextStartedActivities();
        Properties config = new Properties();
        // With two seconds of play and one second after it, the countdown begins at 00:02 and a
        // run ends quickly enough to wait for.
        config.setProperty("playing.time.secs", "2");
        config.setProperty("glass.playing.time.secs", "2");
        config.setProperty("after.playing.time.secs", "1");
        config.setProperty("sampling", "9600");
        config.store(new FileOutputStream(new File(app.getFilesDir(), "qcanter.properties")), null);
        // 50000 bytes, all 0xff, give a uniform data image, so the pixel check below can assert a
        // floor without knowing the noise.
        byte[] data = new byte[50000];
        Arrays.fill(data, (byte) 0xff);
        Files.write(new File(app.getFilesDir(), "embedding_data.bin").toPath(), data);
        registerSound();
        // The extras copy what the chooser passes; the chooser is the screen the end-of-play test
        // expects to be started again.
        Intent intent = new Intent(app, QCanterActivity.class).putExtra("activityFrom", "QCanterChooseActivity")
                .putExtra("isFullMode", fullMode).putExtra("backgroundImageId", R.drawable.red_wine_glass);
        return Robolectric.buildActivity(QCanterActivity.class, intent).setup().get();
    }

    /** The threads running a player's Clock. */
    private static Set<Thread> clocks() {
        // A thread counts if any frame of its stack, at the moment of the snapshot, belongs to a
        // class whose name ends in QCanterActivity$Clock.
        Set<Thread> clocks = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement frame : stack) if (frame.getClassName().endsWith("QCanterActivity$Clock")) clocks.add(thread);
        });
        return clocks;
    }

    @Test
    public void playShowsTheDataOverNoiseCountsDownAndEndsBackAtTheChooser() throws Exception {
        // Taken before the player exists, so that later containsAll checks tolerate Clock threads
        // left from earlier tests and expect only this test's thread to end.
        Set<Thread> before = clocks();
        QCanterActivity player = player(false);
        View play = player.findViewById(R.id.on_off_simple);
        TextView clock = player.findViewById(R.id.firstSection);
        ImageView screen = player.findViewById(R.id.fullscreen_content_simple);
        waitFor("the play button", play::isEnabled);

        play.performClick();
        // The frame and the 00:02 text are awaited separately, because drawing and the countdown
        // update independently.
        waitFor("a frame", () -> frame(screen) != null);
        waitFor("the countdown", () -> "00:02".contentEquals(clock.getText()));
        assertEquals(View.VISIBLE, clock.getVisibility());
        // data bytes 0xff drawn half transparent over the noise: no channel stays dark
        Bitmap frame = frame(screen);
        // Every pixel is checked. A 0xff byte at half opacity over a noise channel of 0 blends to
        // about 0x7f, so 0x7e is the lowest value any channel may show, and brighter noise only
        // raises it.
        for (int x = 0; x < frame.getWidth(); x++) {
            for (int y = 0; y < frame.getHeight(); y++) {
                int pixel = frame.getPixel(x, y);
                assertTrue(Color.red(pixel) >= 0x7e && Color.green(pixel) >= 0x7e && Color.blue(pixel) >= 0x7e);
            }
        }

        // The second click stops playback. Visibility is asserted with no wait, so the click
        // handler itself must hide the clock; resetting the text and re-enabling play may come
        // later.
        play.performClick();
        assertEquals("stop resets", View.GONE, clock.getVisibility());
        waitFor("the reset clock", () -> "00:02".contentEquals(clock.getText()) && play.isEnabled());

        // The third click plays again, and this time the run is left to finish: a frame whose
        // first pixel is 0, play still disabled, a 3000 ms vibration, the end sound, then the
        // chooser.
        play.performClick();
        waitFor("the black frame", () -> frame(screen) != null && frame(screen).getPixel(0, 0) == 0);
        assertFalse(play.isEnabled());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        waitFor("the end sound and a 3 s vibration", () -> shadowOf(vibrator).getMilliseconds() == 3000);
        assertTrue(player.soundPlayer.isPlaying());
        waitFor("back to the chooser", player::isFinishing);
        assertEquals(QCanterChooseActivity.class.getName(), nextStarted(player).getComponent().getClassName());
        // Passes once every current Clock thread was already there before this test, meaning the
        // one started here has ended.
        waitFor("the clock to end with the screen", () -> before.containsAll(clocks()));
    }

    @Test
    public void fullModeWritesTheAudioConfigAndPlaysItThroughTheService() throws Exception {
        // An empty properties file lets the service be registered before the player exists.
        new File(app.getFilesDir(), "none.properties").createNewFile();
        WhiteNoiseAudioService service = registerService(new Intent(app, WhiteNoiseAudioService.class).putExtra("configFile", "none.properties"));
        QCanterActivity player = player(true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("audio.config.properties", started.getStringExtra("configFile"));
        Properties audio = new Properties();
        audio.load(new FileInputStream(new File(app.getFilesDir(), "audio.config.properties")));
        assertEquals("9600", audio.getProperty("sampling"));
        assertEquals(new File(app.getFilesDir(), "embedding_data.bin").getPath(), audio.getProperty("file.0.name"));
        assertEquals("100", audio.getProperty("file.0.volume"));

        // Robolectric records the started service without running it, so the player's intent is
        // handed to the service by hand.
        service.onStartCommand(started, 0, 2);
        waitFor("the audio track", () -> trackReady(service));
        View play = player.findViewById(R.id.on_off_simple);
        waitFor("the play button", play::isEnabled);
        play.performClick();
        waitFor("the audio", service::isPlaying);
        // The volume of 100 matches the file.0.volume value the player wrote above.
        assertEquals(100, service.getVolume());

        // back before the service is bound still leaves the screen
        serviceUnbindable();
        // A second player, built after serviceUnbindable(), must still finish when back is
        // pressed.
        QCanterActivity unbound = player(true);
        unbound.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(unbound.isFinishing());
    }

    @Test
    public void inTrialModeTheRefusedTrialCountKeepsPlayBlockedBehindTheBuyDialog() throws Exception {
        // canSkipActivation is set before building, so the player comes up in trial mode and shows
        // the expired_trial buy dialog.
        Set<Thread> before = clocks();
        QCanterSplashScreenActivity.canSkipActivation = true;
        QCanterActivity player = player(false);
        waitFor("the buy dialog", () -> dialogWith(player.getString(R.string.expired_trial)) != null);
        View play = player.findViewById(R.id.on_off_simple);
        assertFalse(play.isEnabled());
        // Calling onPlay directly bypasses the disabled view. It must still draw nothing and leave
        // the countdown hidden.
        player.onPlay(play);
        idle();
        assertNull(((ImageView) player.findViewById(R.id.fullscreen_content_simple)).getDrawable());
        assertEquals(View.GONE, player.findViewById(R.id.firstSection).getVisibility());
        player.getOnBackPressedDispatcher().onBackPressed();
        // Back from the blocked player returns to the chooser, and its Clock thread must still
        // end.
        assertEquals(QCanterChooseActivity.class.getName(), nextStarted(player).getComponent().getClassName());
        waitFor("the clock to end with the screen", () -> before.containsAll(clocks()));
    }
}
