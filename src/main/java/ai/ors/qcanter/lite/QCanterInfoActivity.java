/*
 * Shows an information text fetched from a server, with a progress view until the text arrives.
 * onCreate calls loadInfo, which runs fetchMoreInfo on a new thread. That method posts a JSON body
 * with the device id and app version, reads the moreInfoText field, and passes it to showInfo on
 * the UI thread. Back presses return to the menu screen.
 */
package ai.ors.qcanter.lite;

import ai.ors.qcanter.lite.support.LicenseUtil;
import ai.ors.whitenoise.lite.R;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.MediaType;
import okhttp3.Request;

import java.util.Objects;

import org.json.JSONObject;

public class QCanterInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        LicenseUtil.styleStatusBar(this, getWindow(), Objects.requireNonNull(getSupportActionBar()));

        getOnBackPressedDispatcher().addCallback(this,
                LicenseUtil.createNavigationCallback(this, this, QCanterMenuActivity.class));

        loadInfo();
    }

    public void loadInfo() {
        Runnable loadInfoRunnable = this::fetchMoreInfo;

        // The request blocks, so it runs on its own thread; Android rejects network calls on the
        // main thread.
        new Thread(loadInfoRunnable).start();
    }

    private void fetchMoreInfo() {

        String postBody = "{\"deviceID\": \"" + LicenseUtil.getDeviceId(this)
                + "\", \"version\": \"" + LicenseUtil.getAppVersion(this) + "\"}";

        RequestBody body = RequestBody.create(postBody, MediaType.parse("application/json"));

        Request request = new Request.Builder()
                .url(getString(R.string.getMoreInfoText))
                .method("POST", body)
                .addHeader("lang", LicenseUtil.getDeviceLanguage())
                .addHeader("Content-Type", "application/json")
                .build();

        try {
            Response response = LicenseUtil.httpClient.newCall(request).execute();

            ResponseBody responseBody = response.body();
            // A null body throws here. Like a failed call, bad JSON or a missing moreInfoText key,
            // it ends in the catch below, and the progress view then stays visible.
            String responseString = Objects.requireNonNull(responseBody).string();

            final JSONObject responseObj = new JSONObject(responseString);
            final String text = responseObj.getString("moreInfoText");

            // Views may only be changed on the UI thread, so the result is posted there.
            runOnUiThread(() -> showInfo(text));
        }
        catch (Exception requestException) {
            LicenseUtil.handleRequestError(requestException, "(getTermsAndConditionsText)", this);
        }
    }

    private void showInfo(String text) {
        View progressInfo = findViewById(R.id.progressInfo);
        progressInfo.setVisibility(View.GONE);

        final TextView infoTextView = findViewById(R.id.infoTextView);
        infoTextView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
        infoTextView.setVisibility(View.VISIBLE);
    }
}
