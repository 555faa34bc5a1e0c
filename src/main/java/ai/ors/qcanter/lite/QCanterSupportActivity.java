/*
 * Runs the support screen. It shows the stored activation code, the device id and the app version,
 * and sets up a language spinner. Three worker threads call the server: one stores trial counts
 * for the email-support helper, and two fetch the buy-license and terms URLs, then re-enable their
 * dimmed links. Picking a new language writes its code to lang.bin and restarts the app from the
 * splash screen. Back navigation goes to the splash screen or the menu, based on the "activity"
 * extra.
 */
package ai.ors.qcanter.lite;

import ai.ors.qcanter.lite.model.LanguageOption;
import ai.ors.qcanter.lite.support.ErrorLogger;
import ai.ors.qcanter.lite.support.LicenseUtil;
import ai.ors.whitenoise.lite.R;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class QCanterSupportActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Written by the trial-status worker thread. Stays 0 if the request fails or the reply lacks
     * either key, and is passed as-is to the email-support helper.
     */
    private int executionsDone;
    private int trialCount;
    /**
     * False until the first onItemSelected call, so the selection made during setup neither saves
     * a language nor restarts the app.
     */
    private boolean spinnerPrimed;
    /**
     * Set by the fetch threads once the server returns a non-null value; read by the open... click
     * handlers.
     */
    private String buyLicenseUrl;
    private String termsUrl;
    List<LanguageOption> languages ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        Window window = getWindow();
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);

        LicenseUtil.styleStatusBar(this, window, actionBar);

        Bundle bundle = getIntent().getExtras();
        // The starting intent must carry extras with an "activity" string, since it is
        // dereferenced right away.
        String activity = bundle.getString("activity");
        // A caller named "QCanterSplashScreenActivity" makes back return to the splash screen; any
        // other value returns to the menu.
        getOnBackPressedDispatcher().addCallback(this, LicenseUtil.createNavigationCallback(this, this,
                activity.equals("QCanterSplashScreenActivity") ? QCanterSplashScreenActivity.class : QCanterMenuActivity.class ));

        // All three network loads start before the views are filled and run on their own threads,
        // so onCreate does not wait for them.
        startTrialCheck();

        loadBuyLicenseUrl();

        loadTermsUrl();

        // All three reads share one try, so a failure leaves the remaining fields unset and hands
        // the exception to the shared error handler.
        try {
            String authToken = LicenseUtil.readAuthToken(this);
            TextView activationCodeValueTV = findViewById(R.id.activationCodeValue);
            activationCodeValueTV.setText(authToken);

            String uniqueID = LicenseUtil.getDeviceId(this);
            TextView deviceIDValueTV = findViewById(R.id.deviceIDValue);
            deviceIDValueTV.setText(uniqueID);

            String version = LicenseUtil.getAppVersion(this);
            TextView versionValueTV = findViewById(R.id.versionValue);
            versionValueTV.setText(version);
        } catch (Exception e) {
            LicenseUtil.handleRequestError(e,"(QCanterSupportActivity onCreate)",  this);
        }

        // Option ids 0 and 1 match their list positions; onItemSelected uses the spinner position
        // as the index into this list.
        languages = new ArrayList<>();
        languages.add(new LanguageOption(0, getString(R.string.en), "en"));
        languages.add(new LanguageOption(1, getString(R.string.it),"it"));
        Spinner spinner = findViewById(R.id.languageValue);

        ArrayAdapter<LanguageOption> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, languages);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        spinner.getBackground().setColorFilter(getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        // Reset just before the initial setSelection so that the callback it triggers is
        // swallowed.
        spinnerPrimed = false;
        // Preselects the entry whose code matches the device language, found by object identity in
        // the same list.
        spinner.setSelection(languages.indexOf(LanguageOption.findByCode(LicenseUtil.getDeviceLanguage(), languages)));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Child 0 is the displayed selection view. It is restyled white on every callback,
        // including the swallowed first one.
        TextView selectedText = (TextView) parent.getChildAt(0);

        selectedText.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
        selectedText.setTextColor(getColor(R.color.white));

        if(spinnerPrimed) {
            String lang = languages.get(pos).getLanguageCode();
            try {
                // Overwrites lang.bin in app-private storage with the raw bytes of the code, e.g.
                // "it". A write failure is only logged, and the restart still happens.
                String langFileName = getFilesDir() + File.separator + "lang.bin";
                OutputStream out = new FileOutputStream(langFileName, false);
                out.write(lang.getBytes());
                out.close();
            } catch (Exception e) {
                ErrorLogger.logError(this, e.getMessage());
            }
            // Finishes this screen and starts the splash screen, so the app starts over after the
            // language change.
            Intent i = new Intent(this, QCanterSplashScreenActivity.class);
            finish();
            startActivity(i);
        } else {
            spinnerPrimed = true;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing
    }

    public void contactSupportByEmail(View view) {
        LicenseUtil.contactSupportByEmail(this, executionsDone, trialCount);
    }

    /**
     * The tapped layout's id picks which value to copy; any other id copies an empty string.
     */
    public void copyTextOnClick(View view) {
        String textToCopy = "";
        if (view.getId() == R.id.layoutToken) {
            TextView textView = findViewById(R.id.activationCodeValue);
            textToCopy = textView.getText().toString();
        } else if (view.getId() == R.id.layoutDeviceIdentifier) {
            TextView textView = findViewById(R.id.deviceIDValue);
            textToCopy = textView.getText().toString();
        } else if (view.getId() == R.id.layoutVersion) {
            TextView textView = findViewById(R.id.versionValue);
            textToCopy = textView.getText().toString();
        }
        copyToClipboard(this, textToCopy);
    }

    private void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The same string resource serves as both the clip label and the toast text.
        ClipData clip = ClipData.newPlainText(getString(R.string.textCopied), text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getApplicationContext(), getString(R.string.textCopied), Toast.LENGTH_SHORT).show();
    }

    public void startTrialCheck() {
        // Uses the splash screen's static instance, not this activity, as the context for the URL
        // resource and error handling, so that instance must be set when this runs.
        FragmentActivity activity = QCanterSplashScreenActivity.instance;
        Runnable trialCheckRunnable = () -> requestTrialStatus(activity);
        new Thread(trialCheckRunnable).start();
    }

        private void requestTrialStatus(FragmentActivity activity) {
            // The JSON body is built by string concatenation and holds only the device id.
            String json = "{\"deviceID\": \"" + LicenseUtil.getDeviceId(QCanterSplashScreenActivity.instance) + "\"}";
            RequestBody body = RequestBody.create(json, MediaType.parse("application/json"));

            Request request = new Request.Builder()
                    .url(activity.getString(R.string.obtainTrialMaxExecution))
                    .method("POST", body)
                    .addHeader("lang", LicenseUtil.getDeviceLanguage())
                    .addHeader("Content-Type", "application/json").build();
            try {
                // A blocking execute is acceptable here because this runs on a worker thread.
                Response response = LicenseUtil.httpClient.newCall(request).execute();
                //noinspection ConstantConditions
                String resp = response.body().string();
                JSONObject conf = new JSONObject(resp);
                // Both keys must be present; otherwise the previous counts are kept.
                if (conf.has("numberOfExecutionDone") && conf.has("numberOfTrial")) {
                    trialCount = conf.getInt("numberOfTrial");
                    executionsDone = conf.getInt("numberOfExecutionDone");
                }
            } catch (Exception e) {
                LicenseUtil.handleRequestError(e, "(checkOnlineTokenValidity)", activity);
            }
        }


    private void loadBuyLicenseUrl() {
        try {
            final LinearLayout linearLayoutBuyActivationCode = findViewById(R.id.linearLayoutBuyActivationCode);

            // Disable the linearLayoutBuyActivationCode on the UI thread
            runOnUiThread(() -> {
                linearLayoutBuyActivationCode.setEnabled(false);
                linearLayoutBuyActivationCode.setAlpha(0.4f);
            });

            FragmentActivity activity = this;
            Runnable getBuyLicenseUrl = () -> fetchBuyLicenseUrl(activity, linearLayoutBuyActivationCode);
            new Thread(getBuyLicenseUrl).start();
        } catch (Exception e) {
            LicenseUtil.handleRequestError(e, "(217 getUrlForBuyLicense)", this);
        }
    }

    /**
     * Sends a GET request; only a non-null TOKEN_URL_BUY both stores the URL and restores the
     * link.
     */
    private void fetchBuyLicenseUrl(FragmentActivity activity, LinearLayout linearLayoutBuyActivationCode) {
        Request request = new Request.Builder()
                .url(activity.getString(R.string.getUrlForBuyLicense))
                .addHeader("lang", LicenseUtil.getDeviceLanguage())
                .addHeader("Content-Type", "application/json")
                .build();
        try {
            Response response = LicenseUtil.httpClient.newCall(request).execute();
            //noinspection ConstantConditions
            String resp = response.body().string();
            JSONObject conf = new JSONObject(resp);
            // isNull is true for a missing key or a JSON null; in both cases the link stays
            // disabled and dimmed.
            if (!conf.isNull("TOKEN_URL_BUY")) {
                buyLicenseUrl = conf.getString("TOKEN_URL_BUY");

                try {
                    // Enable the linearLayoutBuyActivationCode on the UI thread
                    activity.runOnUiThread(() -> {
                        linearLayoutBuyActivationCode.setEnabled(true);
                        linearLayoutBuyActivationCode.setAlpha(1.0f);
                    });
                }
                catch (Exception e) {
                    LicenseUtil.handleRequestError(e, "(209 getUrlForBuyLicense)", activity);
                }
            }
        } catch (Exception e) {
            LicenseUtil.handleRequestError(e, "(212 getUrlForBuyLicense)", activity);
        }
    }

    private void loadTermsUrl() {
        try {
            final LinearLayout linearLayoutDownloadTermsAndConditions = findViewById(R.id.linearLayoutDownloadTermsAndConditions);

            // Disable the linearLayoutDownloadTermsAndConditions on the UI thread
            runOnUiThread(() -> {
                linearLayoutDownloadTermsAndConditions.setEnabled(false);
                linearLayoutDownloadTermsAndConditions.setAlpha(0.4f);
            });

            FragmentActivity activity = this;
            Runnable getTermsAndConditionsUrl = () -> fetchTermsUrl(activity, linearLayoutDownloadTermsAndConditions);
            new Thread(getTermsAndConditionsUrl).start();
        } catch (Exception e) {
            LicenseUtil.handleRequestError(e, "(263 getTermsAndConditionsUrl)", this);
        }
    }

    private void fetchTermsUrl(FragmentActivity activity, LinearLayout linearLayoutDownloadTermsAndConditions) {
        // Unlike the buy-license fetch, this is a POST whose body carries the device id and the
        // app version.
        String json = "{\"deviceID\":\"" + LicenseUtil.getDeviceId(activity) + "\", \"version\":\"" + LicenseUtil.getAppVersion(activity) + "\"}";
        RequestBody body = RequestBody.create(json, MediaType.parse("application/json"));
        Request request = new Request.Builder()
                .url(activity.getString(R.string.urlTermsAndConditions))
                .method("POST", body)
                .addHeader("lang", LicenseUtil.getDeviceLanguage())
                .addHeader("Content-Type", "application/json").build();
        try {
            Response response = LicenseUtil.httpClient.newCall(request).execute();
            //noinspection ConstantConditions
            String resp = response.body().string();
            JSONObject conf = new JSONObject(resp);
            // As with the buy link, the terms link is re-enabled only when "url" is present and
            // non-null.
            if (!conf.isNull("url")) {
                termsUrl = conf.getString("url");
                try {
                    // Enable the linearLayoutDownloadTermsAndConditions on the UI thread
                    activity.runOnUiThread(() -> {
                        linearLayoutDownloadTermsAndConditions.setEnabled(true);
                        linearLayoutDownloadTermsAndConditions.setAlpha(1.0f);
                    });
                } catch (Exception e) {
                    LicenseUtil.handleRequestError(e, "(254 getTermsAndConditionsUrl)", activity);
                }
            }
        } catch (Exception e) {
            LicenseUtil.handleRequestError(e, "(258 getTermsAndConditionsUrl)", activity);
        }
    }

    public void openBuyLicense(View v) {
        // Opens the fetched URL in whichever app handles ACTION_VIEW.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(buyLicenseUrl)));
    }

    public void openTermsAndConditionsURl(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl)));
    }

}
