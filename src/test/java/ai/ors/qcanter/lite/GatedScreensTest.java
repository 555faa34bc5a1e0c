/*
 * Drives the main version's screens under Robolectric against the local backend started by the
 * shared set-up. The tests check which screen each action starts, which extras it carries, which
 * files land in app storage and which dialogs appear. Each test first calls gate(), which builds
 * the splash and lets it settle so the other screens can read its static instance. The download
 * tests reset the splash's private static menu lock by reflection, then wait for it to be set
 * again, which marks the end of an attempt. Tests that stop the backend also set the field to
 * null, so the shared teardown does not stop it a second time.
 */
package ai.ors.qcanter.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.ors.qcanter.lite.support.ErrorLogger;
import ai.ors.qcanter.lite.support.LicenseUtil;
import ai.ors.whitenoise.lite.R;

import backend.Backend;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The main version's screens, reached as after a valid token: the splash is created first (the
 * other screens read its static instance), and the stand-in refuses their own online checks.
 */
@RunWith(RobolectricTestRunner.class)
public class GatedScreensTest extends AppTestSupport {

    /** The splash, settled: a device that has not accepted the policy is sent on to the privacy screen. */
    private QCanterSplashScreenActivity gate() {
        // Building the splash starts its privacy check. Waiting until the splash is finishing
        // makes sure the check has run and posted its result before the test goes on.
        QCanterSplashScreenActivity splash = splash();
        waitFor("the privacy check", splash::isFinishing);
        // Drops the privacy screen's start intent, so nextStarted in a test returns only what that
        // test itself triggers.
        shadowOf(app).clearNextStartedActivities();
        return splash;
    }

    /** The splash's private lock on the menu, set once a download attempt ends. */
    private static Field canOpenMenu() throws NoSuchFieldException {
        // The field is static, which is why callers read and write it with a null target;
        // setAccessible is needed because it is private.
        Field field = QCanterSplashScreenActivity.class.getDeclaredField("canOpenMenu");
        field.setAccessible(true);
        return field;
    }

    private File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    private void download(QCanterSplashScreenActivity splash) throws Exception {
        // Lowering the lock first is what makes the wait meaningful. After an earlier download it
        // is already true, so without the reset the wait would return at once, before this attempt
        // had written anything.
        Field canOpenMenu = canOpenMenu();
        canOpenMenu.setBoolean(null, false);
        QCanterSplashScreenActivity.downloadDataFiles(splash);
        // The wait ends when the splash sets the lock again, which happens when an attempt ends,
        // whether or not every file arrived.
        waitFor("the download", () -> {
            try {
                return canOpenMenu.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Runs three downloads in a row. The first is a full fetch. The second comes the same day and
     * must not fetch again. The third follows after a data file is backdated two days while the
     * backend serves only the config, so fetching that file fails.
     */
    @Test
    public void dataDownloadFetchesTheConfigAndFourFilesOnceADayAndUnlocksTheMenu() throws Exception {
        QCanterSplashScreenActivity splash = gate();
        download(splash);
        assertTrue(Files.readString(file("qcanter.properties").toPath()).contains("glass.playing.time.secs=30"));
        // Each pair maps the name the app stores to the name the backend serves; for example,
        // embedding_data.bin must hold the bytes of embedding_data_red.bin exactly.
        for (String[] pair : new String[][]{{"embedding_data.bin", "red"}, {"embedding_data_white.bin", "white"},
                {"embedding_data_liquor.bin", "liquor"}, {"embedding_data_sparkling.bin", "sparkling"}}) {
            assertArrayEquals(pair[0], Files.readAllBytes(new File("stubs/files/embedding_data_" + pair[1] + ".bin").toPath()),
                    Files.readAllBytes(file(pair[0]).toPath()));
        }
        // Drops the starts recorded so far, so the next intent read is the one from
        // navigateToMenuActivity, which is expected to open the menu once the lock is set.
        shadowOf(app).clearNextStartedActivities();
        splash.navigateToMenuActivity(null);
        assertEquals(QCanterMenuActivity.class.getName(), nextStarted(splash).getComponent().getClassName());

        // Three marker bytes replace the liquor file. A second fetch would overwrite them with the
        // served content, so finding them intact shows that a file already fetched today was kept.
        Files.write(file("embedding_data_liquor.bin").toPath(), new byte[]{1, 2, 3});
        download(splash);
        assertArrayEquals("fetched today: not fetched again", new byte[]{1, 2, 3}, Files.readAllBytes(file("embedding_data_liquor.bin").toPath()));

        // a file that fails to arrive leaves the one from the day before in place
        file("embedding_data.bin").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        // The backend is restarted on a temporary directory holding only the config. The red file,
        // now two days old and due for a refresh, therefore cannot be fetched.
        backend.stop();
        File files = Files.createTempDirectory("backend").toFile();
        Files.copy(new File("stubs/files/qcanter_config").toPath(), new File(files, "qcanter_config").toPath());
        backend = new Backend(files, LOG).start();
        download(splash);
        // Expects the red bytes from the first download to still be in place after the failed
        // fetch.
        assertArrayEquals(Files.readAllBytes(new File("stubs/files/embedding_data_red.bin").toPath()), Files.readAllBytes(file("embedding_data.bin").toPath()));
    }

    @Test
    public void offlineTheDownloadCopiesTheBundledConfigAndTwoDataFiles() throws Exception {
        QCanterSplashScreenActivity splash = gate();
        backend.stop();
        // Null tells the shared teardown there is no backend left to stop.
        backend = null;
        download(splash);
        // Without the backend the config comes from the app's bundled copy, recognised here by a
        // different setting than the one the first test checks in the served config.
        assertTrue(Files.readString(file("qcanter.properties").toPath()).contains("after.playing.time.secs=10"));
        assertArrayEquals(splash.getResources().openRawResource(R.raw.embedding_data).readAllBytes(),
                Files.readAllBytes(file("embedding_data.bin").toPath()));
        assertArrayEquals(splash.getResources().openRawResource(R.raw.embedding_data_white).readAllBytes(),
                Files.readAllBytes(file("embedding_data_white.bin").toPath()));
        // Only the red and white files come bundled, so the liquor file is expected to be absent
        // rather than empty.
        assertFalse(file("embedding_data_liquor.bin").exists());
    }

    @Test
    public void menuOpensItsFourScreensAndBackGoesToTheSplash() {
        QCanterSplashScreenActivity splash = gate();
        // Each entry pairs a string resource name with the screen its label should open. The id is
        // looked up by name at run time, so a renamed resource yields id 0 and getString then
        // throws.
        String[][] entries = {{"choose", QCanterChooseActivity.class.getName()}, {"by_producers", QCanterByProducersActivity.class.getName()},
                {"info", QCanterInfoActivity.class.getName()}, {"support", QCanterSupportActivity.class.getName()}};
        for (String[] entry : entries) {
            // A fresh menu is built for each entry, because clicking an entry finishes the menu it
            // was on.
            QCanterMenuActivity menu = Robolectric.buildActivity(QCanterMenuActivity.class).setup().get();
            int label = splash.getResources().getIdentifier(entry[0], "string", splash.getPackageName());
            withText(menu.getWindow().getDecorView(), menu.getString(label)).performClick();
            assertTrue(menu.isFinishing());
            assertEquals(entry[1], nextStarted(menu).getComponent().getClassName());
        }
        QCanterMenuActivity menu = Robolectric.buildActivity(QCanterMenuActivity.class).setup().get();
        // Back on the menu is expected to start the splash rather than just closing the screen.
        menu.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(QCanterSplashScreenActivity.class.getName(), nextStarted(menu).getComponent().getClassName());
    }

    @Test
    public void aRefusedOnlineCheckShowsTheBuyDialogWhoseRenewRestartsTheSplash() {
        gate();
        // Building the menu starts its online licence check, which the backend refuses. The
        // resulting dialog is found by its message, the newest showing one with that text.
        QCanterMenuActivity menu = Robolectric.buildActivity(QCanterMenuActivity.class).setup().get();
        waitFor("buy dialog", () -> dialogWith("This activation code is not valid.") != null);
        AlertDialog dialog = (AlertDialog) dialogWith("This activation code is not valid.");
        assertEquals(menu.getString(R.string.buy_new_license), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The positive button renews. idle() runs what its click posts before the started activity
        // is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(QCanterSplashScreenActivity.class.getName(), nextStarted(menu).getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void chooseShowsEightCardsFiltersThemAndOpensThePlayer() {
        gate();
        QCanterChooseActivity choose = Robolectric.buildActivity(QCanterChooseActivity.class).setup().get();
        LinearLayout cards = choose.findViewById(R.id.fullscreen_content_simple);
        int[] order = {R.id.glassWineRed, R.id.bottleWineRed, R.id.glassWineWhite, R.id.bottleWineWhite,
                R.id.glassLiquor, R.id.bottleLiquor, R.id.glassSparkling, R.id.bottleSparkling};
        // The cards are children of one LinearLayout in a fixed order: red, white, liquor, then
        // sparkling, with each glass before its bottle.
        assertEquals(8, cards.getChildCount());
        for (int i = 0; i < order.length; i++) assertEquals(order[i], cards.getChildAt(i).getId());

        EditText search = choose.findViewById(R.id.txtSearch);
        // Upper-case input still matches four cards, so matching ignores case. The falling child
        // count shows that filtering removes cards from the layout rather than hiding them.
        search.setText("BOTTLE");
        assertEquals(4, cards.getChildCount());
        assertEquals(R.id.bottleWineRed, cards.getChildAt(0).getId());
        // A longer phrase narrows the list to a single card.
        search.setText("sparkling wine, g");
        assertEquals(1, cards.getChildCount());
        // Clearing the search puts all eight cards back. findViewById below searches only attached
        // views, so the liquor bottle card has to be in the layout again.
        search.setText("");

        choose.findViewById(R.id.bottleLiquor).performClick();
        Intent player = nextStarted(choose);
        assertEquals(QCanterActivity.class.getName(), player.getComponent().getClassName());
        // Each default passed to getBooleanExtra is the opposite of the expected value, so an
        // extra that was never set fails the check instead of passing by default.
        assertEquals("QCanterChooseActivity", player.getStringExtra("activityFrom"));
        assertTrue(player.getBooleanExtra("isFullMode", false));
        assertTrue(player.getBooleanExtra("isLiquor", false));
        assertFalse(player.getBooleanExtra("isWhiteRow", true));
        assertFalse(player.getBooleanExtra("isSparkling", true));
        assertEquals(R.drawable.sprit_bottle, player.getIntExtra("backgroundImageId", 0));
        assertTrue(choose.isFinishing());
    }

    @Test
    public void inTrialModeOnlyTheRedGlassCardIsClickable() {
        gate();
        // Set after gate so the splash's own start is unaffected; the shared set-up puts it back
        // to false before every test.
        QCanterSplashScreenActivity.canSkipActivation = true;
        QCanterChooseActivity choose = Robolectric.buildActivity(QCanterChooseActivity.class).setup().get();
        LinearLayout cards = choose.findViewById(R.id.fullscreen_content_simple);
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            // Each card must have a click listener exactly when it is the red glass.
            assertEquals(card.getId() == R.id.glassWineRed, card.hasOnClickListeners());
        }
        choose.findViewById(R.id.glassWineRed).performClick();
        Intent player = nextStarted(choose);
        // In trial mode the player starts outside full mode; the check uses a default of true so a
        // missing extra fails.
        assertFalse(player.getBooleanExtra("isFullMode", true));
        assertEquals(R.drawable.red_wine_glass, player.getIntExtra("backgroundImageId", 0));
    }

    @Test
    public void byProducersFiltersItsCardAndOpensTheGlassOrBottleScreen() {
        gate();
        QCanterByProducersActivity producers = Robolectric.buildActivity(QCanterByProducersActivity.class).setup().get();
        LinearLayout cards = producers.findViewById(R.id.fullscreen_content_by_producers);
        EditText search = producers.findViewById(R.id.txtSearchByProducers);
        // No producer card matches "wine", while "KIRSCH" matches one. The search is left on that
        // text so the card stays attached for the click.
        search.setText("wine");
        assertEquals(0, cards.getChildCount());
        search.setText("KIRSCH");
        assertEquals(1, cards.getChildCount());
        producers.findViewById(R.id.kirschwasser).performClick();
        Intent next = nextStarted(producers);
        assertEquals(QCanterChooseGlassBottleActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isLiquor", false));
        assertEquals(R.drawable.kirschwasser, next.getIntExtra("backgroundImageId", 0));
    }

    @Test
    public void glassOrBottleOpensThePlayerWithItsFlagsAndBackground() {
        gate();
        // Builds the same liquor screen twice. The bottle view must start the player in full mode
        // with the bottle picture, and the glass view outside full mode with the glass picture.
        // The default !bottle is the opposite of each expected value.
        for (int view : new int[]{R.id.layoutBottle, R.id.glassWineRed}) {
            Intent intent = new Intent(app, QCanterChooseGlassBottleActivity.class).putExtra("isLiquor", true);
            QCanterChooseGlassBottleActivity screen = Robolectric.buildActivity(QCanterChooseGlassBottleActivity.class, intent).setup().get();
            screen.findViewById(view).performClick();
            Intent player = nextStarted(screen);
            boolean bottle = view == R.id.layoutBottle;
            assertEquals(QCanterActivity.class.getName(), player.getComponent().getClassName());
            assertEquals("QCanterChooseGlassBottleActivity", player.getStringExtra("activityFrom"));
            assertEquals(bottle, player.getBooleanExtra("isFullMode", !bottle));
            assertTrue(player.getBooleanExtra("isLiquor", false));
            assertEquals(bottle ? R.drawable.sprit_bottle : R.drawable.sprit_glass, player.getIntExtra("backgroundImageId", 0));
        }
        // Without isLiquor but with isWhiteRow, the same glass view is expected to pick the white
        // wine glass picture.
        Intent white = new Intent(app, QCanterChooseGlassBottleActivity.class).putExtra("isWhiteRow", true);
        QCanterChooseGlassBottleActivity screen = Robolectric.buildActivity(QCanterChooseGlassBottleActivity.class, white).setup().get();
        screen.findViewById(R.id.glassWineRed).performClick();
        assertEquals(R.drawable.white_wine_glass, nextStarted(screen).getIntExtra("backgroundImageId", 0));
    }

    @Test
    public void infoShowsTheBackendsText() {
        gate();
        QCanterInfoActivity info = Robolectric.buildActivity(QCanterInfoActivity.class).setup().get();
        TextView text = info.findViewById(R.id.infoTextView);
        // The text becomes visible once the backend's answer is shown, so the wait ends on its
        // visibility. By then the progress view must be gone.
        waitFor("info text", () -> text.getVisibility() == View.VISIBLE);
        assertTrue(text.getText().toString().contains("press play"));
        assertEquals(View.GONE, info.findViewById(R.id.progressInfo).getVisibility());
    }

    @Test
    public void supportShowsCopiesSwitchesLanguageMailsAndOpensItsUrls() throws Exception {
        QCanterSplashScreenActivity splash = gate();
        Intent intent = new Intent(app, QCanterSupportActivity.class).putExtra("activity", "QCanterMenuActivity");
        QCanterSupportActivity support = Robolectric.buildActivity(QCanterSupportActivity.class, intent).setup().get();
        // The activation code field is expected to show a dash here. The device ID must equal the
        // one LicenseUtil computes for the splash.
        assertEquals("-", ((TextView) support.findViewById(R.id.activationCodeValue)).getText().toString());
        assertEquals(LicenseUtil.getDeviceId(splash), ((TextView) support.findViewById(R.id.deviceIDValue)).getText().toString());
        assertEquals("1.0.27", ((TextView) support.findViewById(R.id.versionValue)).getText().toString());

        // Clicking the version row is expected to copy the version text to the clipboard.
        support.findViewById(R.id.layoutVersion).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1.0.27", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        View buy = support.findViewById(R.id.linearLayoutBuyActivationCode);
        View terms = support.findViewById(R.id.linearLayoutDownloadTermsAndConditions);
        // The test waits for both rows to be enabled, which follows fetching their URLs, before
        // clicking them.
        waitFor("the urls", () -> buy.isEnabled() && terms.isEnabled());
        buy.performClick();
        assertEquals("http://localhost:8765/buy.html", nextStarted(support).getDataString());
        terms.performClick();
        assertEquals("http://localhost:8765/terms.html", nextStarted(support).getDataString());

        // Support mail goes out as a SENDTO intent with a mailto: address. After URI decoding, its
        // data must contain the device ID.
        withText(support.getWindow().getDecorView(), support.getString(R.string.contact_support)).performClick();
        Intent mail = nextStarted(support);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:"));
        assertTrue(android.net.Uri.decode(mail.getDataString()).contains(LicenseUtil.getDeviceId(splash)));

        ((Spinner) support.findViewById(R.id.languageValue)).setSelection(1);
        // Selecting the second language is expected to save "it" to lang.bin and restart from the
        // splash. The wait ends when the support screen finishes.
        waitFor("restart in Italian", support::isFinishing);
        assertEquals("it", Files.readString(file("lang.bin").toPath()));
        assertEquals(QCanterSplashScreenActivity.class.getName(), nextStarted(support).getComponent().getClassName());
    }

    @Test
    public void errorLogReachesTheBackendsLog() throws Exception {
        QCanterSplashScreenActivity splash = gate();
        // The nanoTime suffix makes the message unique. The log file outlives single tests, so an
        // older line could otherwise satisfy the wait.
        String message = "gated test " + System.nanoTime();
        ErrorLogger.logError(splash, message);
        waitForLog("ERR: " + message);
    }
}
