/*
 * Checks that each listed activity can be built and set up with the extras its callers pass, and
 * that it then holds an expected view. The test ends by starting the audio service with a small
 * config. opens() does the shared build, idle and lookup. The splash is run and the service
 * registered first, so every screen opens after that setup.
 */
package ai.ors.qcanter.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ai.ors.whitenoise.lite.R;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestSupport {

    /**
     * Builds the activity from an intent carrying the given extras and runs it through setup().
     * idle() then lets posted work run before the lookup. The class's simple name is the assertion
     * message, so a failure names the screen whose view was not found.
     */
    private void opens(Class<? extends Activity> type, int viewId, Bundle extras) {
        Intent intent = new Intent(app, type).putExtras(extras);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        assertNotNull(type.getSimpleName(), activity.findViewById(viewId));
    }

    @Test
    public void everyDeclaredScreenOpensWithTheExtrasItsCallersPass() throws Exception {
        splash();
        Bundle none = new Bundle();
        // The player bundle carries the same activityFrom and backgroundImageId extras the chooser
        // passes.
        Bundle player = new Bundle();
        player.putString("activityFrom", "QCanterChooseActivity");
        player.putInt("backgroundImageId", R.drawable.red_wine_glass);
        Bundle support = new Bundle();
        support.putString("activity", "QCanterMenuActivity");
        Bundle glassBottle = new Bundle();
        glassBottle.putBoolean("isWhiteRow", true);
        Bundle video = new Bundle();
        video.putBoolean("playAudio", false);
        Bundle simplified = new Bundle();
        simplified.putBoolean("isWhiteRow", false);
        // The service is registered before any screen opens, so a screen that starts or binds it
        // finds it.
        registerService(new Intent(app, WhiteNoiseAudioService.class).putExtra("configFile", "default.properties"));

        opens(QCanterSplashScreenActivity.class, R.id.spinner, none);
        opens(QCanterPrivacyPolicyActivity.class, R.id.privacyPolicyTextView, none);
        opens(QCanterMenuActivity.class, R.id.firstSection, none);
        opens(QCanterChooseActivity.class, R.id.glassWineRed, none);
        opens(QCanterByProducersActivity.class, R.id.kirschwasser, none);
        opens(QCanterChooseGlassBottleActivity.class, R.id.layoutBottle, glassBottle);
        opens(QCanterActivity.class, R.id.on_off_simple, player);
        opens(QCanterInfoActivity.class, R.id.infoTextView, none);
        opens(QCanterSupportActivity.class, R.id.languageValue, support);
        opens(MainActivity.class, R.id.config_section, none);
        opens(VideoActivity.class, R.id.on_off, video);
        opens(SplashScreenActivity.class, R.id.spinner, none);
        opens(ChooseActivity.class, R.id.bottleWhite, none);
        opens(SimplifiedVideoActivity.class, R.id.timer_simple, simplified);

        // The service config holds only the sampling rate.
        Properties config = new Properties();
        config.setProperty("sampling", "9600");
        config.store(new FileOutputStream(app.getFilesDir() + "/service.properties"), null);
        Intent start = new Intent(app, WhiteNoiseAudioService.class).putExtra("configFile", "service.properties").putExtra("volume", 100);
        WhiteNoiseAudioService service = Robolectric.buildService(WhiteNoiseAudioService.class, start).create().get();
        // START_REDELIVER_INTENT means the system restarts a killed service with this same intent,
        // configFile and volume included.
        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(start, 0, 1));
    }
}
