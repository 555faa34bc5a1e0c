/*
 * Fetches and shows the privacy policy, then records the user's choice. onCreate starts
 * fetchPolicyText on a new thread; it posts the device id and app version, reads
 * termsAndConditionsText, and hands it to showPolicy on the UI thread. The accept and reject
 * buttons are made visible only once the text is shown. Accepting sends a PUT on another thread
 * and, once that returns, opens the splash screen; rejecting ends the process.
 */
package ai.ors.qcanter.lite;

import ai.ors.qcanter.lite.support.LicenseUtil;
import ai.ors.whitenoise.lite.R;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.MediaType;
import okhttp3.Request;

import java.util.Objects;

import org.json.JSONObject;

public class QCanterPrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        LicenseUtil.styleStatusBar(this, getWindow(), Objects.requireNonNull(getSupportActionBar()));

        loadPolicy();
    }

    public void loadPolicy() {
        Runnable getPolicyRunnable = this::fetchPolicyText;
        new Thread(getPolicyRunnable).start();
    }

    private void fetchPolicyText() {
        String postBody = "{\"deviceID\": \"" + LicenseUtil.getDeviceId(this)
                + "\", \"version\": \"" + LicenseUtil.getAppVersion(this) + "\"}";

        RequestBody body = RequestBody.create(postBody, MediaType.parse("application/json"));

        Request request = new Request.Builder()
                .url(getString(R.string.getTermsAndConditionsText))
                .method("POST", body)
                .addHeader("lang", LicenseUtil.getDeviceLanguage())
                .addHeader("Content-Type", "application/json")
                .build();

        try {
            Response response = LicenseUtil.httpClient.newCall(request).execute();

            ResponseBody responseBody = response.body();
            String responseString = Objects.requireNonNull(responseBody).string();

            final JSONObject responseObj = new JSONObject(responseString);
            final String text = responseObj.getString("termsAndConditionsText");

            // Runs on the UI thread because showPolicy changes views. On any failure above it is
            // skipped, so the spinner stays and the buttons are never made visible here.
            runOnUiThread(() -> showPolicy(text));
        }
        catch (Exception requestException) {
            LicenseUtil.handleRequestError(requestException, "(getTermsAndConditionsText)", this);
        }
    }

    private void showPolicy(String text) {
        ProgressBar spinnerTAndC = findViewById(R.id.spinnerTAndC);
        spinnerTAndC.setVisibility(View.GONE);

        final TextView privacyPolicyTextView = findViewById(R.id.privacyPolicyTextView);
        privacyPolicyTextView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
        privacyPolicyTextView.setVisibility(View.VISIBLE);

        final View acceptButton = findViewById(R.id.acceptButton);
        acceptButton.setVisibility(View.VISIBLE);

        final View rejectButton = findViewById(R.id.rejectButton);
        rejectButton.setVisibility(View.VISIBLE);
    }

    public void rejectPrivacyPolicy(View v) {
        // Ends the whole process at once with status 0, and no answer is sent to the server.
        System.exit(0);
    }

    public void acceptPrivacyPolicy(View v) {
        // This catch covers only creating and starting the thread; errors from the request itself
        // are handled inside sendAcceptance.
        try {
            Runnable acceptRunnable = this::sendAcceptance;
            new Thread(acceptRunnable).start();
        }
        catch (Exception exc) {
            LicenseUtil.handleRequestError(exc, "(acceptPrivacyPolicy)", this);
        }
    }

    private void sendAcceptance() {
        // The acceptance body carries only the device id, while the fetch body also sends the
        // version.
        String json = "{\"deviceID\":\"" + LicenseUtil.getDeviceId(this) + "\"}";

        RequestBody body = RequestBody.create(json, MediaType.parse("application/json"));

        Request req = new Request.Builder()
                .url(getString(R.string.acceptPrivacyPolicy))
                .method("PUT", body)
                .addHeader("lang", LicenseUtil.getDeviceLanguage())
                .addHeader("Content-Type", "application/json")
                .build();

        try {
            // The response is closed without being read, so any call that completes without an
            // exception, whatever its status code, counts as acceptance.
            LicenseUtil.httpClient.newCall(req).execute().close();

            // Navigation runs on this background thread only after the PUT returns; if an
            // exception occurs, the screen stays as it is.
            Intent intent = new Intent(this, QCanterSplashScreenActivity.class);
            startActivity(intent);
            finish();
        }
        catch (Exception exc) {
            LicenseUtil.handleRequestError(exc, "(checkToken)", this);
        }
    }
}
