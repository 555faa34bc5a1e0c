/*
 * Exercises the older version's screens and the white-noise audio service under Robolectric.
 * Native graphics mode gives rendered frames real pixels, and a MediaPlayer shadow records the
 * last data source so the service's generated track can be read back. The mixer test runs its own
 * HTTPS server with a test certificate and swaps the default socket factory for the test's
 * duration. The simplified-flow tests restart the shared backend on a temporary directory or stop
 * it. Service binding is wired by registerService or made to fail by serviceUnbindable, and mixer
 * settings pass to the video screen through the static MainActivity.props.
 */
package ai.ors.qcanter.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.ors.qcanter.lite.util.CommonClass;
import ai.ors.whitenoise.lite.R;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import backend.Backend;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The older version's screens: mixer, VideoActivity, simplified flow, audio service, CommonClass. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = OlderScreensTest.CapturingMediaPlayer.class)
public class OlderScreensTest extends AppTestSupport {

    /** Keeps the last data source handed to a MediaPlayer, to read the service's track. */
    @Implements(MediaPlayer.class)
    public static class CapturingMediaPlayer extends ShadowMediaPlayer {
        /**
         * Static because Robolectric creates the shadow instances, so the test cannot hold them.
         * The service test clears it before building its service so it cannot see another test's
         * source.
         */
        static MediaDataSource last;

        @Implementation
        @Override
        protected void setDataSource(MediaDataSource dataSource) throws java.io.IOException {
            last = dataSource;
            super.setDataSource(dataSource);
        }
    }

    /**
     * Reads what the mixer wrote to default.properties on disk, as opposed to MainActivity.props
     * in memory, so checks on it show that settings were saved.
     */
    private Properties stored() throws Exception {
        Properties props = new Properties();
        props.load(new FileInputStream(new File(app.getFilesDir(), "default.properties")));
        return props;
    }

    private static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    @Test
    public void mixerDownloadsEditsItsSlotsAndPlaysTheMixThroughTheService() throws Exception {
        // 2000 bytes of 0x7f give a track that is easy to compare byte for byte after download.
        byte[] track = filled(2000, 0x7f);
        char[] password = "testpass".toCharArray();
        // Key and trust material both come from the same PKCS12 file, so the client context trusts
        // the server's own certificate.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(getClass().getResourceAsStream("/test-https.p12"), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // Port 0 lets the system pick a free port, which is read back later through getAddress.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/track.bin", exchange -> {
            exchange.sendResponseHeaders(200, track.length);
            exchange.getResponseBody().write(track);
            exchange.close();
        });
        // /slot1.bin and /slot2.bin: each is asked for its length, then for its body; the bodies wait for each other
        Map<String, AtomicInteger> asked = new ConcurrentHashMap<>();
        CountDownLatch bodies = new CountDownLatch(2);
        https.createContext("/slot", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every byte of a slot body is the path's digit. For /slot1.bin, index 5 holds '1', so
            // the body is 3000 bytes of '1'.
            byte[] body = filled(3000, path.charAt(5));
            // The counter is kept per path. The first request for a path returns at once. The
            // second, its body, counts the latch down and waits up to five seconds for the other
            // slot's body request, so both bodies are in flight together.
            if (asked.computeIfAbsent(path, key -> new AtomicInteger()).incrementAndGet() == 2) {
                bodies.countDown();
                try {
                    bodies.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new java.io.IOException(e);
                }
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached pool lets the two waiting handlers run at the same time. On a single handler
        // thread the first would hold the second back until its five seconds ran out.
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // HttpsURLConnection uses this factory for connections opened after the swap, so the app's
        // downloads accept the test certificate. The finally block restores the previous factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            // The service is registered before the mixer is built, so the mixer's bindService
            // reaches it.
            WhiteNoiseAudioService service = registerService(new Intent(app, WhiteNoiseAudioService.class).putExtra("configFile", "default.properties"));
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity mixer = controller.get();
            TextView url = mixer.findViewById(R.id.file_name_0);
            View download = mixer.findViewById(R.id.download_button_0);
            // This address is expected to be refused with the invalid-URL toast before any
            // download.
            url.setText("http://localhost/track.bin");
            download.performClick();
            idle();
            assertEquals(mixer.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast());

            String address = "https://localhost:" + https.getAddress().getPort() + "/track.bin";
            url.setText(address);
            download.performClick();
            // The URL appears in props only once the download ends, so its presence marks
            // completion; the name property then points at the stored copy.
            waitFor("the download", () -> address.equals(MainActivity.props.getProperty("file.0.url")));
            assertArrayEquals(track, Files.readAllBytes(Path.of(MainActivity.props.getProperty("file.0.name"))));
            assertEquals(address, url.getText().toString());
            assertEquals(View.VISIBLE, mixer.findViewById(R.id.fileLayout_0).getVisibility());
            assertEquals(View.GONE, download.getVisibility());
            assertTrue(mixer.findViewById(R.id.enable_audio).isEnabled() && mixer.findViewById(R.id.enable_video).isEnabled());
            assertEquals(address, stored().getProperty("file.0.url"));

            ((SeekBar) mixer.findViewById(R.id.transparency_0)).setProgress(40);
            // The slot's seek bar position is saved as its volume, so 40 is stored as "40".
            assertEquals("40", stored().getProperty("file.0.volume"));
            // Moving slot 0 down carries its URL and volume to slot 1 and leaves slot 0 empty;
            // moving slot 1 up below brings them back.
            mixer.findViewById(R.id.move_down_0).performClick();
            assertEquals(address, stored().getProperty("file.1.url"));
            assertEquals("40", stored().getProperty("file.1.volume"));
            assertEquals("", stored().getProperty("file.0.url"));
            mixer.findViewById(R.id.move_up_1).performClick();
            assertEquals(address, stored().getProperty("file.0.url"));
            ((Spinner) mixer.findViewById(R.id.audio_sampling_rate)).setSelection(1);
            // The second entry of the sampling list is expected to be 9600. The wait lets the
            // selection reach props before the saved file is checked.
            waitFor("the sampling rate", () -> "9600".equals(MainActivity.props.getProperty("sampling")));
            assertEquals("9600", stored().getProperty("sampling"));

            // Each edit above may rebuild the mix. The pause lets a later rebuild begin, so the
            // second wait ends on a track built from the final settings rather than an earlier
            // one.
            waitFor("the mix", () -> trackReady(service));
            Thread.sleep(500);
            waitFor("the last mix", () -> trackReady(service));
            ((SeekBar) mixer.findViewById(R.id.volume)).setProgress(70);
            // Playing is expected to hide the config section and apply the volume bar's 70. Back
            // stops the service and shows the section again.
            mixer.findViewById(R.id.enable_audio).performClick();
            assertTrue(service.isPlaying());
            assertEquals(70, service.getVolume());
            assertEquals(View.GONE, mixer.findViewById(R.id.config_section).getVisibility());
            mixer.getOnBackPressedDispatcher().onBackPressed();
            assertFalse(service.isPlaying());
            assertEquals(View.VISIBLE, mixer.findViewById(R.id.config_section).getVisibility());

            String saved = MainActivity.props.getProperty("file.0.name");
            // Deleting asks for confirmation in an androidx dialog. Confirming clears the slot's
            // URL and removes its stored file.
            mixer.findViewById(R.id.delete_file_0).performClick();
            ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("", stored().getProperty("file.0.url"));
            assertFalse(new File(saved).exists());

            // downloads in two slots at once each keep their own file
            String base = "https://localhost:" + https.getAddress().getPort() + "/slot";
            // Both slot downloads start before either finishes, and the server holds their bodies
            // until both are requested. Each file's content then shows whether the concurrent
            // downloads wrote to their own slots.
            for (int slot = 1; slot <= 2; slot++) {
                ((TextView) mixer.findViewById(slot == 1 ? R.id.file_name_1 : R.id.file_name_2)).setText(base + slot + ".bin");
                mixer.findViewById(slot == 1 ? R.id.download_button_1 : R.id.download_button_2).performClick();
            }
            waitFor("both downloads", () -> !MainActivity.props.getProperty("file.1.url").isEmpty() && !MainActivity.props.getProperty("file.2.url").isEmpty());
            assertArrayEquals(filled(3000, '1'), Files.readAllBytes(Path.of(MainActivity.props.getProperty("file.1.name"))));
            assertArrayEquals(filled(3000, '2'), Files.readAllBytes(Path.of(MainActivity.props.getProperty("file.2.name"))));

            // Destroying the mixer must leave no bound service connection behind.
            controller.pause().stop().destroy();
            assertTrue("unbound with the screen", shadowOf(app).getBoundServiceConnections().isEmpty());
            // play audio and video before the service is bound
            serviceUnbindable();
            MainActivity unbound = Robolectric.buildActivity(MainActivity.class).setup().get();
            // With binding failing, the handler is called directly; it is still expected to start
            // the player with playAudio set.
            unbound.onEnableAudioVideoClicked(null);
            assertTrue(nextStarted(unbound).getBooleanExtra("playAudio", false));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            https.stop(0);
        }
    }

    @Test
    public void videoDrawsTheMixersFilesAsLayersPlaysTheirAudioAndGoesHomeToTheMixer() throws Exception {
        // Layer 0 is 10000 bytes of 0xff at volume 100; slots 1 and 2 are empty and muted.
        File layer = new File(app.getFilesDir(), "layer.dat");
        Files.write(layer.toPath(), filled(10000, 0xff));
        // props is static and read by the video screen, so it has to be filled before that screen
        // is built.
        MainActivity.props = new Properties();
        for (int i = 0; i < 3; i++) {
            MainActivity.props.setProperty("file." + i + ".name", i == 0 ? layer.getPath() : "");
            MainActivity.props.setProperty("file." + i + ".volume", i == 0 ? "100" : "0");
        }
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, new Intent(app, VideoActivity.class).putExtra("playAudio", false)).setup();
        VideoActivity video = controller.get();
        ImageView screen = video.findViewById(R.id.fullscreen_content);
        // The first click starts rendering and the second stops it. Waiting for rendering to end
        // keeps the frame from changing while its pixels are read.
        video.findViewById(R.id.on_off).performClick();
        waitFor("a frame", () -> frame(screen) != null);
        video.findViewById(R.id.on_off).performClick();
        waitFor("the last frame", () -> !video.rendering);
        // layer 0 at full volume is opaque white over the noise
        Bitmap frame = frame(screen);
        assertEquals(0xffffffff, frame.getPixel(0, 0));
        assertEquals(0xffffffff, frame.getPixel(frame.getWidth() - 1, frame.getHeight() - 1));

        // Home is expected to return to the mixer with FLAG_ACTIVITY_CLEAR_TOP set.
        video.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent home = nextStarted(video);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // leaving the screen ends the renderer
        video.findViewById(R.id.on_off).performClick();
        // Rendering was restarted just above, so the screen is destroyed while the renderer runs.
        controller.pause().stop().destroy();
        waitFor("the renderer to end with the screen", () -> !video.rendering);

        // With playAudio true, the video screen is expected to start the service with the mixer's
        // config file name.
        registerService(new Intent(app, WhiteNoiseAudioService.class).putExtra("configFile", "default.properties"));
        Robolectric.buildActivity(VideoActivity.class, new Intent(app, VideoActivity.class).putExtra("playAudio", true)).setup();
        assertEquals("default.properties", shadowOf(app).getNextStartedService().getStringExtra("configFile"));
    }

    /**
     * Replaces the backend with one serving only the red data file and a simplified config. Its
     * playing time is one second, so the player finishes quickly.
     */
    private void simplifiedBackend() throws Exception {
        backend.stop();
        File files = Files.createTempDirectory("backend").toFile();
        Files.copy(Path.of("stubs/files/embedding_data_red.bin"), files.toPath().resolve("embedding_data_red.bin"));
        Files.writeString(files.toPath().resolve("simplified_interface_onlyvideo_config"),
                "file.url=http://localhost:8765/embedding_data_red.bin\nplaying.time.secs=1\nafter.playing.time.secs=1\nsampling=9600\n");
        backend = new Backend(files, LOG).start();
    }

    @Test
    public void simplifiedFlowGoesFromSplashToChooserToPlayerAndBackToTheSplash() throws Exception {
        simplifiedBackend();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The support label must not appear on this splash.
        assertNull("only its own handler is shown", withText(splash.getWindow().getDecorView(), splash.getString(R.string.support)));
        withText(splash.getWindow().getDecorView(), splash.getString(R.string.start)).performClick();
        assertEquals(ChooseActivity.class.getName(), nextStarted(splash).getComponent().getClassName());

        // Each row holds a button id, then whether it means full mode, then whether it means the
        // white row. The defaults in the checks are the opposite of each expected value.
        int[][] buttons = {{R.id.glassButton, 0, 0}, {R.id.bottleButton, 1, 0}, {R.id.glassWhite, 0, 1}, {R.id.bottleWhite, 1, 1}};
        for (int[] button : buttons) {
            ChooseActivity choose = Robolectric.buildActivity(ChooseActivity.class).setup().get();
            choose.findViewById(button[0]).performClick();
            Intent player = nextStarted(choose);
            assertEquals(SimplifiedVideoActivity.class.getName(), player.getComponent().getClassName());
            assertEquals(button[1] == 1, player.getBooleanExtra("isFullMode", button[1] != 1));
            assertEquals(button[2] == 1, player.getBooleanExtra("isWhiteRow", button[2] != 1));
        }

        // The end-of-play sound must be known to the player shadow before the player is built.
        registerSound();
        Intent intent = new Intent(app, SimplifiedVideoActivity.class).putExtra("isFullMode", false).putExtra("isWhiteRow", false);
        SimplifiedVideoActivity player = Robolectric.buildActivity(SimplifiedVideoActivity.class, intent).setup().get();
        View play = player.findViewById(R.id.on_off_simple);
        TextView timer = player.findViewById(R.id.timer_simple);
        // With playing.time.secs=1 the loaded timer shows 00:01; the wait also requires the play
        // button to be enabled.
        waitFor("the loaded player", () -> play.isEnabled() && "00:01".contentEquals(timer.getText()));
        // The served red data file is expected to be saved under the player's local name,
        // embedding_data.bin.
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/files/embedding_data_red.bin")),
                Files.readAllBytes(new File(app.getFilesDir(), "embedding_data.bin").toPath()));
        play.performClick();
        ImageView screen = player.findViewById(R.id.fullscreen_content_simple);
        waitFor("a frame", () -> frame(screen) != null);
        // The timer runs down to 00:00, after which the player is expected to finish and open the
        // splash.
        waitFor("the end", () -> "00:00".contentEquals(timer.getText()));
        waitFor("back to the splash", player::isFinishing);
        assertEquals(SplashScreenActivity.class.getName(), nextStarted(player).getComponent().getClassName());
    }

    @Test
    public void offlineTheSimplifiedPlayerUsesItsBundledConfigAndDataAndStartsItsAudio() throws Exception {
        // Stopping the backend leaves the player only its bundled config and data; null makes the
        // teardown skip stopping it again.
        backend.stop();
        backend = null;
        registerService(new Intent(app, WhiteNoiseAudioService.class).putExtra("configFile", "whitenoise.simplified.properties"));
        Intent intent = new Intent(app, SimplifiedVideoActivity.class).putExtra("isFullMode", true).putExtra("isWhiteRow", true);
        SimplifiedVideoActivity player = Robolectric.buildActivity(SimplifiedVideoActivity.class, intent).setup().get();
        TextView timer = player.findViewById(R.id.timer_simple);
        // The bundled config is expected to give a one-minute timer, shown as 01:00.
        waitFor("the loaded player", () -> "01:00".contentEquals(timer.getText()));
        assertArrayEquals(player.getResources().openRawResource(R.raw.embedding_data_white).readAllBytes(),
                Files.readAllBytes(new File(app.getFilesDir(), "embedding_data_white.bin").toPath()));
        assertEquals("in full mode the audio plays the player's config", "whitenoise.simplified.properties",
                shadowOf(app).getNextStartedService().getStringExtra("configFile"));

        // back before the service is bound
        serviceUnbindable();
        // A second player is built while binding fails; back is then expected to return to the
        // chooser.
        SimplifiedVideoActivity early = Robolectric.buildActivity(SimplifiedVideoActivity.class, intent).setup().get();
        early.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(ChooseActivity.class.getName(), nextStarted(early).getComponent().getClassName());
    }

    @Test
    public void serviceMixesTheNamedTracksAtTheirVolumesIntoTheNoise() throws Exception {
        // The loud track is 500000 bytes of 0xff at volume 100; the muted one is 10 bytes of zeros
        // at volume 0.
        File loud = new File(app.getFilesDir(), "loud.dat");
        File muted = new File(app.getFilesDir(), "muted.dat");
        Files.write(loud.toPath(), filled(500000, 0xff));
        Files.write(muted.toPath(), filled(10, 0x00));
        Properties config = new Properties();
        config.setProperty("sampling", "9600");
        config.setProperty("file.0.name", loud.getPath());
        config.setProperty("file.0.volume", "100");
        config.setProperty("file.1.name", muted.getPath());
        config.setProperty("file.1.volume", "0");
        config.store(new FileOutputStream(new File(app.getFilesDir(), "mix.properties")), null);
        // Cleared so that the source read below belongs to this service.
        CapturingMediaPlayer.last = null;
        WhiteNoiseAudioService service = Robolectric.buildService(WhiteNoiseAudioService.class,
                new Intent(app, WhiteNoiseAudioService.class).putExtra("configFile", "mix.properties")).create().startCommand(0, 1).get();
        waitFor("the track", () -> trackReady(service));

        MediaDataSource source = CapturingMediaPlayer.last;
        // Reads the standard 44-byte WAV header, where bytes 24 and 25 are the low two bytes of
        // the little-endian sample rate; 9600 fits in them.
        byte[] header = new byte[44];
        source.readAt(0, header, 0, 44);
        assertEquals(9600, (header[24] & 0xff) | (header[25] & 0xff) << 8);
        byte[] part = new byte[4];
        // A read starting mid-header at offset 22 must return the same bytes as the full header
        // read.
        source.readAt(22, part, 0, 4);
        assertArrayEquals(Arrays.copyOfRange(header, 22, 26), part);
        // 1000000 bytes are 500000 16-bit samples. readAt may return fewer bytes than asked for,
        // so the loop keeps reading from where it stopped.
        byte[] samples = new byte[1000000];
        int read = 0;
        while (read < samples.length) read += source.readAt(44 + read, samples, read, samples.length - read);
        int max = 0;
        // Each sample is two bytes, low byte first; the cast to short makes it signed, so the loop
        // steps by 2.
        for (int i = 0; i < samples.length; i += 2) max = Math.max(max, (short) ((samples[i] & 0xff) | samples[i + 1] << 8));
        // the longer track sets the length: 500000 samples, so reading on wraps to sample 0
        byte[] wrapped = new byte[1000];
        source.readAt(44 + samples.length, wrapped, 0, wrapped.length);
        assertArrayEquals(Arrays.copyOfRange(samples, 0, 1000), wrapped);
        // each sample is averaged over the noise and the tracks that count: the loud one, not the muted one
        assertTrue(max > 16000 && max <= 16383);

        // After pause, the service is expected to report volume 0 as well as not playing.
        service.setVolume(50);
        service.play();
        assertTrue(service.isPlaying());
        assertEquals(50, service.getVolume());
        service.pause();
        assertFalse(service.isPlaying());
        assertEquals(0, service.getVolume());
        // while the track is rebuilt the released player is not used; on a device using it throws
        shadowOf(mediaPlayer(service)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // play() comes while the rebuild is under way; the wait then requires a prepared player
        // again.
        service.regenerateNoise();
        service.setVolume(50);
        service.play();
        waitFor("the rebuilt track", () -> trackReady(service));
    }

    @Test
    public void olderTokenCheckShowsTheExpiryDialogAndItsErrorLogReachesTheBackend() throws Exception {
        // Writes a stored token whose expiration field is 1, for which the check is expected to
        // show the not-valid dialog.
        Files.writeString(new File(app.getFilesDir(), "authorization.bin").toPath(), "token=ABC\nexpiration=1\n");
        ChooseActivity activity = Robolectric.buildActivity(ChooseActivity.class).setup().get();
        CommonClass.checkOnlineTokenValidity(activity, activity.findViewById(R.id.bottleButton));
        waitFor("the expiry dialog", () -> dialogWith("This activation code is not valid.") != null);
        AlertDialog dialog = (AlertDialog) dialogWith("This activation code is not valid.");
        assertEquals(activity.getString(R.string.renew_license), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Renewing is expected to delete authorization.bin and restart at the main splash.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(app.getFilesDir(), "authorization.bin").exists());
        assertEquals(QCanterSplashScreenActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // The nanoTime suffix makes the marker unique per run, so an older log line cannot end the
        // wait.
        String marker = "older log " + System.nanoTime();
        CommonClass.saveErrorLog(activity, new IllegalStateException(marker));
        waitForLog(marker);
    }
}
