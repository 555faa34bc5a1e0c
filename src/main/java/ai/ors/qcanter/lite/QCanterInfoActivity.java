package ai.ors.qcanter.lite;

import ai.ors.qcanter.lite.support.LicenseUtil;
import ai.ors.whitenoise.lite.R;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.c_2;

import e.a0;
import e.b0;
import e.c0;
import e.w;
import e.z;

import java.util.Objects;

import org.json.JSONObject;

public class QCanterInfoActivity extends c_2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        LicenseUtil.styleStatusBar(this, getWindow(), Objects.requireNonNull(x()));

        b().a(this,
                LicenseUtil.createNavigationCallback(this, this, QCanterMenuActivity.class));

        loadInfo();
    }

    /**
     * The request runs off the main thread. Its result is posted back through runOnUiThread.
     */
    public void loadInfo() {
        Runnable loadInfoRunnable = this::fetchMoreInfo;

        new Thread(loadInfoRunnable).start();
    }

    private void fetchMoreInfo() {

        // The body carries the device id and app version. The lang header carries the device
        // language.
        String postBody = "{\"deviceID\": \"" + LicenseUtil.getDeviceId(this)
                + "\", \"version\": \"" + LicenseUtil.getAppVersion(this) + "\"}";

        a0 body = a0.c(postBody, w.f("application/json"));

        z request = new z.a_2()
                .g(getString(R.string.getMoreInfoText))
                .e("POST", body)
                .a("lang", LicenseUtil.getDeviceLanguage())
                .a("Content-Type", "application/json")
                .b();

        try {
            b0 response = LicenseUtil.httpClient.y(request).r();

            c0 responseBody = response.r();
            // A null body throws here and lands in the catch below. So do invalid JSON and a
            // missing moreInfoText key.
            String responseString = Objects.requireNonNull(responseBody).D();

            final JSONObject responseObj = new JSONObject(responseString);
            final String text = responseObj.getString("moreInfoText");

            // Views may only be touched on the UI thread.
            runOnUiThread(() -> showInfo(text));
        }
        catch (Exception requestException) {
            LicenseUtil.handleRequestError(requestException, "(getTermsAndConditionsText)", this);
        }
    }

    /**
     * Hides the spinner and shows the server text parsed as HTML.
     */
    private void showInfo(String text) {
        View spinnerTAndC = findViewById(R.id.progressInfo);
        spinnerTAndC.setVisibility(View.GONE);

        final TextView privacyPolicyTextView = findViewById(R.id.infoTextView);
        privacyPolicyTextView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
        privacyPolicyTextView.setVisibility(View.VISIBLE);
    }
}
