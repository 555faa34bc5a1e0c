/*
 * Covers the start of the app: the splash on first launch, the privacy policy and its accept and
 * reject buttons, the activation token dialog with its submit, buy and support buttons, a saved
 * token that the backend refuses, and a request that fails outright. Tests reach the token dialog
 * through tokenDialog(), which accepts the policy and runs the splash again. shownTokenDialog()
 * then waits until the dialog is up and its submit button has a listener. Checks wait on visible
 * state such as text, visibility or finishing rather than on fixed delays.
 */
package ai.ors.qcanter.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ai.ors.whitenoise.lite.R;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Splash start, privacy policy, token dialog and request errors, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest extends AppTestSupport {
    /**
     * Exact error text the backend gives for a refused code; compared with the dialog's error
     * view.
     */
    private static final String REFUSED = "This activation code is not valid.";

    @Test
    public void firstLaunchWritesTheLanguageAndSendsANewDeviceToThePrivacyPolicy() throws Exception {
        // The default locale is restored in finally so that Italian does not leak into later tests
        // in the same JVM.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.ITALIAN);
        try {
            QCanterSplashScreenActivity splash = splash();
            assertEquals("it", new String(Files.readAllBytes(new File(app.getFilesDir(), "lang.bin").toPath())));
            assertEquals("Italiano", splash.getString(R.string.it));
            waitFor("privacy screen", splash::isFinishing);
            assertEquals(QCanterPrivacyPolicyActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void privacyPolicyLoadsAndAcceptingReturnsToTheSplashWhichAsksForAToken() {
        splash();
        QCanterPrivacyPolicyActivity policy = Robolectric.buildActivity(QCanterPrivacyPolicyActivity.class).setup().get();
        View accept = policy.findViewById(R.id.acceptButton);
        // The accept button becomes visible only once the text has loaded, so waiting on it waits
        // for the load.
        waitFor("policy text", () -> accept.getVisibility() == View.VISIBLE);
        assertTrue(((TextView) policy.findViewById(R.id.privacyPolicyTextView)).getText().toString().contains("Privacy policy"));
        assertEquals(View.VISIBLE, policy.findViewById(R.id.rejectButton).getVisibility());
        assertEquals(View.GONE, policy.findViewById(R.id.spinnerTAndC).getVisibility());

        accept.performClick();
        waitFor("back to the splash", policy::isFinishing);
        Intent next = nextStarted(policy);
        assertEquals(QCanterSplashScreenActivity.class.getName(), next.getComponent().getClassName());

        // The splash is rebuilt with the intent the policy started. Its token dialog must then
        // offer no skip.
        Robolectric.buildActivity(QCanterSplashScreenActivity.class, next).setup();
        assertFalse(shownTokenDialog().findViewById(R.id.skipEnablingApp).isEnabled());
    }

    @Test
    public void rejectingThePrivacyPolicyEndsTheApp() {
        QCanterPrivacyPolicyActivity policy = Robolectric.buildActivity(QCanterPrivacyPolicyActivity.class).setup().get();
        SecurityManager before = System.getSecurityManager();
        // This manager allows every permission but turns exit into a SecurityException carrying
        // the status, so the app's exit is caught instead of ending the JVM. The exception arrives
        // wrapped twice, and exit 0 is the status expected.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            policy.findViewById(R.id.rejectButton).performClick();
            fail("the app did not end");
        } catch (IllegalStateException e) {
            assertEquals("exit 0", e.getCause().getCause().getMessage());
        } finally {
            // Restoring the previous manager keeps exit blocking out of later tests.
            System.setSecurityManager(before);
        }
    }

    /**
     * Accepts the policy on a first splash, then a second splash is expected to show the token
     * dialog.
     */
    private Dialog tokenDialog() throws Exception {
        acceptPolicy(splash());
        splash();
        return shownTokenDialog();
    }

    private static Dialog shownTokenDialog() {
        String title = QCanterSplashScreenActivity.instance.getString(R.string.enter_token);
        // Also waiting for a click listener on enableToken keeps tests from clicking before the
        // button is wired. The dialog is looked up by its title, taken from the last splash
        // created.
        waitFor("token dialog", () -> dialogWith(title) != null && dialogWith(title).findViewById(R.id.enableToken).hasOnClickListeners());
        return dialogWith(title);
    }

    @Test
    public void aSubmittedTokenIsRefusedWithTheBackendsErrorWhichIsThenCleared() throws Exception {
        Dialog dialog = tokenDialog();
        EditText token = dialog.findViewById(R.id.editToken);
        TextView error = dialog.findViewById(R.id.token_error_message);
        View go = dialog.findViewById(R.id.enableToken);

        // With an empty field the click is ignored: the button stays enabled and no loading
        // container appears.
        go.performClick();
        assertTrue("an empty field is ignored", go.isEnabled());
        assertEquals(View.GONE, dialog.findViewById(R.id.loadingContainer).getVisibility());

        token.setText("ABC-123");
        go.performClick();
        // The button stays disabled while the request is out and comes back with the error. The
        // error and the field are later cleared, and no authorization.bin is written.
        assertFalse(go.isEnabled());
        waitFor("the error", () -> REFUSED.contentEquals(error.getText()));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dividerMiddle).getVisibility());
        assertTrue(go.isEnabled());
        waitFor("the error cleared", () -> error.getText().length() == 0 && token.getText().length() == 0);
        assertFalse(new File(app.getFilesDir(), "authorization.bin").exists());
    }

    @Test
    public void tokenDialogOpensTheBuyPageAndTheSupportScreen() throws Exception {
        Dialog dialog = tokenDialog();
        QCanterSplashScreenActivity splash = QCanterSplashScreenActivity.instance;
        dialog.findViewById(R.id.buyLicense).performClick();
        // Buy opens the backend's buy page as a view intent. Support starts the support screen
        // with the splash's name in the activity extra.
        Intent buy = nextStarted(splash);
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals("http://localhost:8765/buy.html", buy.getDataString());

        dialog.findViewById(R.id.supportButton).performClick();
        Intent support = nextStarted(splash);
        assertEquals(QCanterSupportActivity.class.getName(), support.getComponent().getClassName());
        assertEquals("QCanterSplashScreenActivity", support.getStringExtra("activity"));
    }

    @Test
    public void aSavedTokenIsCheckedAndRefusedLeadsBackToTheTokenDialog() throws Exception {
        acceptPolicy(splash());
        File saved = new File(app.getFilesDir(), "authorization.bin");
        // The saved token expires 86,400,000 ms (24 × 3600 × 1000, one day) after now. A refusal
        // must bring back the token dialog, clear canSkipActivation, delete the file and hide the
        // spinner.
        Files.writeString(saved.toPath(), "token=ABC-123\nexpiration=" + (System.currentTimeMillis() + 86_400_000L) + "\n");
        QCanterSplashScreenActivity splash = splash();
        shownTokenDialog();
        assertFalse(QCanterSplashScreenActivity.canSkipActivation);
        assertFalse("the refused token is removed", saved.exists());
        assertEquals("hidden by the token check alone", View.GONE, splash.findViewById(R.id.spinner).getVisibility());
    }

    @Test
    public void aFailedRequestIsShownInTheMessageDialog() {
        // With the backend stopped, the splash's request fails. The message dialog's token_message
        // then carries the ws_error text.
        backend.stop();
        backend = null;
        QCanterSplashScreenActivity splash = splash();
        waitFor("message dialog", () -> dialogWith(splash.getString(R.string.ws_error)) != null);
        TextView message = dialogWith(splash.getString(R.string.ws_error)).findViewById(R.id.token_message);
        assertEquals(splash.getString(R.string.ws_error), message.getText().toString());
    }
}
