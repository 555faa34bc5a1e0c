/*
 * Runs the launch screen that gates the app behind three checks before it fetches its
 * configuration and data files: a privacy-policy check, a device and trial check, and a license
 * token. onCreate applies a saved language and starts checkPrivacyPolicy on a worker thread. That
 * hands off to checkAuthorization, which either verifies a stored token through checkToken or
 * opens TokenInputDialog. Static fields carry state between these threads and the nested dialogs:
 * the running activity, the token file path, the latest dialog, whether skipping activation is
 * allowed and whether the menu may open.
 */
package ai.ors.qcanter.lite;

import ai.ors.qcanter.lite.support.ErrorLogger;
import ai.ors.qcanter.lite.support.LicenseUtil;
import ai.ors.whitenoise.lite.R;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.Request;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The license flow's server calls run on new threads with blocking OkHttp execute calls.
 * checkPrivacyPolicy, checkAuthorization, checkToken and the buy-license dialog hand their
 * failures to LicenseUtil.handleRequestError instead of rethrowing them.
 */
public class QCanterSplashScreenActivity extends AppCompatActivity {

    /**
     * Set in onCreate before any worker thread starts. It is static so the static methods and
     * static nested dialogs can reach the running splash screen, to build requests with its device
     * id and to host dialogs.
     */
    @SuppressLint("StaticFieldLeak")
    public static QCanterSplashScreenActivity instance;
    /**
     * Holds this activity itself, not the application context, from onCreate on.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;
    private static Dialog currentDialog; // we need to store it in order to close it when the download of data files finishes
    private static boolean canOpenMenu = false; // used to prevent users from accessing the main menu before data files are downloaded
    /**
     * Path of authorization.bin in the app's files directory. It is assigned only in
     * checkAuthorization, and read by showBuyLicenseDialogWithMessage and validateToken, so those
     * rely on that method having run in this process.
     */
    private static String authFilePath;
    /**
     * The same path as a File, which checkAuthorization uses to test for the stored token and load
     * it.
     */
    private static File authFile;

    /**
     * Decides whether the token dialog's skip button can be used. checkAuthorization sets it from
     * the trial and expiry outcome, and checkToken sets it to the opposite of hasUsedTrialMode
     * when the app can't be used. Storing a new token clears it.
     */
    public static boolean canSkipActivation=false;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        String lang;
        // The chosen language is kept as raw bytes in lang.bin. The file is created from the
        // device default on first launch and only read afterwards, so a later change of the device
        // language doesn't change the app's language while the file exists.
        String langFileName=getFilesDir() + File.separator + "lang.bin";
        File f=new File(langFileName);
        try {
            if (!f.exists()) {
            OutputStream os = new FileOutputStream(langFileName,false);
                // For example, a device set to French gives fr, and those two bytes are written;
                // the false flag above overwrites the file rather than appending.
                lang = Locale.getDefault().getLanguage();
                os.write(lang.getBytes());
                os.close();
            } else {
                lang="";
                try {
                    InputStream is = new FileInputStream(langFileName);
                    // The whole 8192-byte buffer is decoded, unused bytes included, and only its
                    // first two characters are kept, so a file holding pt yields pt. If reading
                    // throws, lang stays empty and the Locale built below has no language.
                    byte[] buffer = new byte[8192];
                    int bytesRead = is.read(buffer);
                    ErrorLogger.logInfo("bytesRead: " + bytesRead);
                    is.close();
                    lang = new String(buffer, StandardCharsets.UTF_8).substring(0, 2);
                } catch (Exception e) {
                    ErrorLogger.logError(this, "(85 langFileName): " + e.getMessage());
                }
            }
        } catch (Exception e) {
            // if it does not work we fall back to English
            lang="en";
            ErrorLogger.logError(this, "(96 langFileName): " + e.getMessage());
        }

        // Change to wanted Locale
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.setLocale(myLocale);
        res.updateConfiguration(conf, dm);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Both statics are set before startPrivacyCheck because the worker thread reads instance
        // to build its request and to start the next activity.
        QCanterSplashScreenActivity.appContext = this;
        QCanterSplashScreenActivity.instance = this;

        Window window = getWindow();
        // requireNonNull throws if the theme gives this activity no support action bar, which
        // would abort onCreate before any check starts.
        LicenseUtil.styleStatusBar(this,window,Objects.requireNonNull(getSupportActionBar()));
        startPrivacyCheck();
    }

    /**
     * Runs checkPrivacyPolicy off the main thread because it makes a blocking network call.
     */
    private void startPrivacyCheck() {
        Runnable run = this::checkPrivacyPolicy;
        new Thread(run).start();
    }


    /**
     * Posts the device id and app version, then branches on the boolean hasAcceptedPrivacyPolicy.
     * True chains to the license check on a further thread; false opens the privacy-policy screen
     * and closes this one. A missing body, malformed JSON or a missing key all throw and end in
     * handleRequestError, so neither branch runs.
     */
    private void checkPrivacyPolicy() {
        MediaType JSON = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(
                "{" +
                        "\"deviceID\":\"" + LicenseUtil.getDeviceId(instance) + "\", " +
                        "\"version\":\"" + LicenseUtil.getAppVersion(instance) + "\"" +
                        "}", JSON);
        Request request = new Request.Builder()
                .url(getString(R.string.hasAcceptPrivacyPolicy))
                .method("POST", body)
                .addHeader("lang", LicenseUtil.getDeviceLanguage())
                .addHeader("Content-Type", "application/json")
                .build();
        try {
            Response response = LicenseUtil.httpClient.newCall(request).execute();
            String s = Objects.requireNonNull(response.body()).string();
            JSONObject conf = new JSONObject(s);
            boolean hasAcceptedPrivacyPolicy = conf.getBoolean("hasAcceptedPrivacyPolicy");
            if (hasAcceptedPrivacyPolicy) {
                startLicenseCheck();
            } else {
                // instance serves as the Intent's context, and finish takes the splash screen off
                // the back stack.
                Intent intent = new Intent(QCanterSplashScreenActivity.instance, QCanterPrivacyPolicyActivity.class);
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {
            LicenseUtil.handleRequestError(e, "(checkIfPrivacyPolicyAccepted)", QCanterSplashScreenActivity.instance);
        }
    }

    private void startLicenseCheck() {
        Runnable run = this::checkAuthorization;
        new Thread(run).start();
    }


    /**
     * Decides whether to show the token dialog and whether its skip button is usable. The server
     * reports result and hasUsedTrialMode for this device. With no authorization.bin, skipping is
     * allowed only when result is OK and the trial is unused. With the file present, an unexpired
     * token goes to checkToken and no dialog is shown here; an expired token shows the dialog,
     * which can be skipped only if the trial is unused.
     */
    private void checkAuthorization() {
            MediaType JSON;
        boolean canDownloadFiles;

            boolean triggerRaiseDialog=true;

            // The token file path is fixed here and kept in statics for the dialog code that later
            // deletes or writes the file.
            QCanterSplashScreenActivity.authFilePath = getApplicationContext().getFilesDir() + File.separator + "authorization.bin";
            authFile = new File(QCanterSplashScreenActivity.authFilePath);

            JSON = MediaType.parse("application/json");
            RequestBody body = RequestBody.create("{\"deviceID\":\"" + LicenseUtil.getDeviceId(QCanterSplashScreenActivity.instance) + "\"}", JSON);
            Request request = new Request.Builder()
                    .url(QCanterSplashScreenActivity.instance.getString(R.string.TEST_addDeviceID))
                    .method("POST", body)
                    .addHeader("lang", LicenseUtil.getDeviceLanguage())
                    .addHeader("Content-Type", "application/json")
                    .build();
            try {
                String resultCode;
                boolean hasUsedTrialMode;
                Response response = LicenseUtil.httpClient.newCall(request).execute();
                String s = Objects.requireNonNull(response.body()).string();
                JSONObject conf = new JSONObject(s);
                resultCode = conf.getString("result");
                hasUsedTrialMode = conf.getBoolean("hasUsedTrialMode");
                // canDownloadFiles starts false, so every branch that doesn't set it ends with the
                // skip button disabled.
                canDownloadFiles = false;
                boolean authFileExists = authFile.exists();
                if (!authFileExists) {
                    if (resultCode.equals("OK")) {
                        if (!hasUsedTrialMode) {
                            canDownloadFiles = true;
                        }
                    }
                } else {
                    long expiration;
                    Properties prop;
                    try {
                        // The server's expiration wins when present; when it is JSON null, the
                        // timestamp saved in the file is used instead. Example: server null, file
                        // 1000 and current time 2000 gives 1000 < 2000, so the token counts as
                        // expired.
                        boolean isDateExpirationInvalid = conf.isNull("expiration");
                        expiration = -1;
                        if (!isDateExpirationInvalid) {
                            expiration = conf.getLong("expiration");
                        }
                        prop = new Properties();
                        prop.load(new FileInputStream(authFile));
                        // The file's expiration is parsed even when the server sent one. A file
                        // without that key throws here, the catch below logs it,
                        // triggerRaiseDialog stays true and the dialog opens with skipping
                        // disabled.
                        long expirationFromTokenFile = Long.parseLong(prop.getProperty("expiration"));
                        if (isDateExpirationInvalid)
                            expiration = expirationFromTokenFile;
                        // if the token expiration timestamp is still valid, then it is allowed to download data
                        // from the file system, but first it is verified the token is correct
                        if (expiration < System.currentTimeMillis()) {
                            // An expired token allows skipping only while the trial is unused.
                            canDownloadFiles = !hasUsedTrialMode;
                        } else {
                            // No dialog is raised here, because checkToken chooses between a
                            // message, the data download and the buy-license dialog.
                            triggerRaiseDialog=false;
                            String token = prop.getProperty("token");
                            checkToken(token, QCanterSplashScreenActivity.instance);
                        }
                    } catch (Exception e) {
                        ErrorLogger.logError(QCanterSplashScreenActivity.instance, "(192 onCreate) : " + e.getMessage());
                    }
                }
                // Applied before the dialog is built, because setupButtons reads this flag when
                // the dialog is shown.
                canSkipActivation=canDownloadFiles;
                if(triggerRaiseDialog) showBuyLicenseDialog(QCanterSplashScreenActivity.instance);
            } catch (Exception e) {
                // A failed device check leaves skipping disabled, and the error goes to
                // handleRequestError instead of opening the dialog here.
                canSkipActivation=false;
                LicenseUtil.handleRequestError(e, "(getUrlForBuyLicense)", QCanterSplashScreenActivity.instance);
            }

    }

    /**
     * Shows the spinner, then on a new thread posts the stored token, app version and device id
     * and acts on the reply. An error field is shown as a message. Otherwise canUseApp chooses
     * between continuing and the buy-license dialog. When the app can be used, a non-empty
     * hasLastVersionInstalled message is handled first, then a non-empty expirationMessage; with
     * neither key present, the data files are downloaded.
     */
    public void checkToken(String token, final FragmentActivity fragmentActivity) {
        ProgressBar spinner = fragmentActivity.findViewById(R.id.spinner);
        spinner.setVisibility(View.VISIBLE);
        Runnable r = () -> {
            MediaType JSON = MediaType.parse("application/json");
            // JSONObject.quote escapes the token and adds its surrounding quotes, so quotes or
            // backslashes inside a token keep the body well-formed JSON.
            RequestBody body = RequestBody.create("{\"token\": " + JSONObject.quote(token) + "," +
                    " \"version\": \"" + LicenseUtil.getAppVersion(fragmentActivity) + "\"," +
                    " \"deviceID\":\"" + LicenseUtil.getDeviceId(instance) + "\"" +
                    "}", JSON);
            Request request = new Request.Builder()
                    .url(fragmentActivity.getString(R.string.checkTokenValidityAndTrialMode))
                    .method("POST", body)
                    .addHeader("lang", LicenseUtil.getDeviceLanguage())
                    .addHeader("Content-Type", "application/json")
                    .build();
            try {
                Response response = LicenseUtil.httpClient.newCall(request).execute();
                String s = Objects.requireNonNull(response.body()).string();
                JSONObject conf = new JSONObject(s);
                boolean canUse;
                // If the checkTokenValidityAndTrialMode response contains an error, it is shown to the user
                if(conf.has("error")) {
                    String $notificationError = conf.getString("error");
                    LicenseUtil.raiseMessage(fragmentActivity,$notificationError,false,false);
                } else {
                    canUse=conf.getBoolean("canUseApp");
                    // The literal text null is mapped to Java null here and for expirationMessage,
                    // and the checks below treat that like an empty message.
                    String hasLastVersionInstalled = "";
                    boolean hasMessage_hasLastVersionInstalled = conf.has("hasLastVersionInstalled");
                    if (hasMessage_hasLastVersionInstalled) {
                        hasLastVersionInstalled =conf.getString("hasLastVersionInstalled");
                        if(hasLastVersionInstalled.equals("null")) hasLastVersionInstalled=null;
                    }
                    String expirationMessage = "";
                    boolean hasMessage_expirationMessage = conf.has("expirationMessage");
                    if (hasMessage_expirationMessage) {
                        expirationMessage =conf.getString("expirationMessage");
                        if(expirationMessage.equals("null")) expirationMessage=null;
                    }
                    if(canUse){
                        // The half-second pause runs on this worker thread, not on the main
                        // thread.
                        Thread.sleep(500);
                        // The version message takes precedence. When its key is present, an empty
                        // or null value goes straight to the download, and expirationMessage is
                        // not consulted.
                        if (hasMessage_hasLastVersionInstalled) {
                            if(hasLastVersionInstalled!=null && hasLastVersionInstalled.length()>0)
                                LicenseUtil.raiseMessage(fragmentActivity, hasLastVersionInstalled, true,false);
                            else
                                downloadDataFiles(fragmentActivity);
                        } else if (hasMessage_expirationMessage) {
                            if (expirationMessage != null && expirationMessage.length() > 0) {
                                LicenseUtil.raiseMessage(fragmentActivity, expirationMessage, true,false);
                            }
                        } else {
                            downloadDataFiles(fragmentActivity);
                        }
                    } else {
                        // Posted because this code runs on the worker thread, and Android views
                        // must be changed on the UI thread.
                        spinner.post(() -> spinner.setVisibility(View.GONE));
                        // Example: a device whose trial is unused reports hasUsedTrialMode false,
                        // so canSkipActivation becomes true and the dialog's skip button is
                        // enabled.
                        boolean hasUsedTrialMode=conf.getBoolean("hasUsedTrialMode");
                        if(!hasUsedTrialMode) QCanterSplashScreenActivity.canSkipActivation=true;
                        else QCanterSplashScreenActivity.canSkipActivation=false;
                        showBuyLicenseDialog(fragmentActivity);
                    }
                }
            } catch (Exception e) {
                LicenseUtil.handleRequestError(e, "(checkToken)", fragmentActivity);
            }
        };
        new Thread(r).start();
    }

    @SuppressWarnings("SameParameterValue")
    /**
     * Shows the dialog with the URL to buy a license, opened when the user clicks on the "buy the app"
     * button
     */
    private static void showBuyLicenseDialog(final FragmentActivity fragmentActivity) {
        // A null message skips the preset-error branch of showBuyLicenseDialogWithMessage, so the
        // dialog opens plain.
        showBuyLicenseDialogWithMessage(fragmentActivity,null);
    }

    /**
     * On a new thread, fetches the purchase URL with a plain GET, since no method is set. It then
     * removes any stored authorization.bin and shows TokenInputDialog, which can't be cancelled,
     * so the user leaves it only through its buttons.
     */
    private static void showBuyLicenseDialogWithMessage(final FragmentActivity fragmentActivity, final String message) {
        new Thread(() -> {
            Request request = new Request.Builder()
                    .url(fragmentActivity.getString(R.string.getUrlForBuyLicense))
                    .addHeader("lang", LicenseUtil.getDeviceLanguage())
                    .addHeader("Content-Type", "application/json")
                    .build();
            try {
                Response response = LicenseUtil.httpClient.newCall(request).execute();
                String s = Objects.requireNonNull(response.body()).string();
                JSONObject conf = new JSONObject(s);
                // Deleting the token file makes a later launch take the no-token path in
                // checkAuthorization. The deletion happens only after the reply parsed as JSON,
                // since a failed request jumps to the catch first.
                File f = new File(QCanterSplashScreenActivity.authFilePath);
                if (f.exists()) {
                    try {
                        boolean hasBeenDeleted = f.delete();
                        ErrorLogger.logInfo("hasBeenDeleted: " + hasBeenDeleted);
                    } catch (Exception e) {
                        ErrorLogger.logError(fragmentActivity, "(304 f.delete()): " + e.getMessage());
                    }
                }
                // A reply without TOKEN_URL_BUY throws here, after the file is already gone, and
                // no dialog is shown.
                String urlForBuy = conf.getString("TOKEN_URL_BUY");
                DialogFragment df = new TokenInputDialog(fragmentActivity, urlForBuy);
                // Making the fragment non-cancelable stops the back key from dismissing it, and
                // onCreateDialog also blocks touches outside it.
                df.setCancelable(false);
                if (message != null) {
                    EditText editToken = Objects.requireNonNull(df.getDialog()).findViewById(R.id.editToken);
                    TextView token_error_message = Objects.requireNonNull(df.getDialog()).findViewById(R.id.token_error_message);
                    token_error_message.setText(message);
                    LinearLayout data__loadingContainer = Objects.requireNonNull(df.getDialog()).findViewById(R.id.loadingContainer);
                    data__loadingContainer.setVisibility(View.VISIBLE);
                    Button enableToken = Objects.requireNonNull(df.getDialog()).findViewById(R.id.enableToken);
                    enableToken.setEnabled(false);
                    enableToken.setAlpha(0.4f);
                    // Executa a interface do utilizador na thread principal
                    token_error_message.post(new SplashUiRunnable(token_error_message, editToken, data__loadingContainer, enableToken, fragmentActivity));
                }
                df.show(fragmentActivity.getSupportFragmentManager(), "enable_app");
            } catch (Exception e) {
                LicenseUtil.handleRequestError(e, "(triggerBuyAlertDialog)", fragmentActivity);
            }
        }).start();
    }

    // Clears the token error message and re-enables the token dialog after a delay
    static void resetTokenDialogAfterDelay(TextView errorMessage, EditText editToken, LinearLayout loadingContainer, Button enableToken, FragmentActivity fragmentActivity) {
        // The four-second wait runs on the calling thread before any view changes. If the sleep is
        // interrupted, the exception is logged and nothing is reset.
        try {
            Thread.sleep(4000);
            errorMessage.setText("");
            errorMessage.setPadding(0, 0, 0, 0);
            editToken.setText("");
            loadingContainer.setVisibility(View.GONE);
            enableToken.setEnabled(true);
            enableToken.setAlpha(1f);
        } catch (Exception e) {
            ErrorLogger.logError(fragmentActivity, "(337 raiseDialog): " + e.getMessage());
        }
    }

    /**
     * Dialog where the user enters a license token. It keeps the hosting activity and the purchase
     * URL, and wires four buttons once shown. A submitted token goes to the useToken endpoint on a
     * worker thread: on success the token is saved for one year; on failure the server's error is
     * shown and the buttons are restored.
     */
    public static class TokenInputDialog extends DialogFragment {
        FragmentActivity activity;
        String urlForBuy;

        public TokenInputDialog(FragmentActivity fragmentActivity, String urlForBuy) {
            activity = fragmentActivity;
            this.urlForBuy = urlForBuy;
        }

        @SuppressLint("InflateParams")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The builder uses the activity passed in, while the inflater comes from
            // requireActivity, which throws if the fragment is not attached.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = requireActivity().getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.token_input_dialog, null);
            builder.setView(dialogView);
            Dialog ret = builder.create();
            // Overwrites any dialog stored earlier, so whichever dialog from this class or
            // UserMessageDialog was created last is the one that onSkipClick and downloadDataFiles
            // dismiss.
            QCanterSplashScreenActivity.currentDialog = ret;
            ret.setCancelable(false);
            ret.setCanceledOnTouchOutside(false);
            // Buttons are looked up in the show listener because views supplied through setView
            // belong to the dialog only once its content has been created.
            ret.setOnShowListener(di -> setupButtons(ret, di));
            return ret;
        }

        private void setupButtons(Dialog ret, DialogInterface dialogInterface) {
            Button enableTokenButton = Objects.requireNonNull(ret).findViewById(R.id.enableToken);
            Button buyLicenseButton = Objects.requireNonNull(ret).findViewById(R.id.buyLicense);
            Button skipEnablingApp = Objects.requireNonNull(ret).findViewById(R.id.skipEnablingApp);
            Button supportButton = Objects.requireNonNull(ret).findViewById(R.id.supportButton);

            enableTokenButton.setOnClickListener(view -> onEnableTokenClick(ret, supportButton, buyLicenseButton, skipEnablingApp, view));
            buyLicenseButton.setOnClickListener(view -> onBuyLicenseClick(view));
            skipEnablingApp.setOnClickListener(view -> onSkipClick(view));
            supportButton.setOnClickListener(view -> onSupportClick(ret, view));

            // Without permission to skip, the skip button is disabled and dimmed to 0.4 alpha, the
            // same look given to the other disabled buttons here.
            if(!QCanterSplashScreenActivity.canSkipActivation) {
                try {
                    skipEnablingApp.setEnabled(false);
                    skipEnablingApp.setAlpha(0.4f);
                } catch(Exception e) {
                    ErrorLogger.logError(activity, "(695 onCreateDialog): " + e.getMessage());
                }
            }
        }

        /**
         * An empty field is ignored. Otherwise the buttons are disabled so no second submit or
         * purchase can start while the check runs. The skip button is changed only when it was
         * usable, since it is already disabled otherwise.
         */
        private void onEnableTokenClick(Dialog ret, Button supportButton, Button buyLicenseButton, Button skipEnablingApp, View view) {
            // Pega o token introduzido pelo utilizador
            @SuppressLint("CutPasteId") EditText editToken = Objects.requireNonNull(ret).findViewById(R.id.editToken);
            if (editToken.getText().toString().length() > 0) {
                // Disable buttons and keyboard
                view.setEnabled(false);

                supportButton.setEnabled(false);
                supportButton.setAlpha(0.4f);
                buyLicenseButton.setEnabled(false);
                buyLicenseButton.setAlpha(0.4f);
                if(QCanterSplashScreenActivity.canSkipActivation) {
                    skipEnablingApp.setEnabled(false);
                    skipEnablingApp.setAlpha(0.4f);
                }
                hideKeyboard(activity, view);
                submitToken(ret);
            }
        }

        private void onBuyLicenseClick(View view) {
            // Opens the purchase URL with a VIEW intent, which hands it to whichever app handles
            // that link.
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(urlForBuy)));
        }

        /**
         * Skipping dismisses the stored dialog and goes straight to the data download without any
         * token; the button is enabled only when canSkipActivation holds.
         */
        private void onSkipClick(View view) {
            if (QCanterSplashScreenActivity.currentDialog != null) {
                QCanterSplashScreenActivity.currentDialog.dismiss();
            }
            downloadDataFiles(activity);
        }

        /**
         * Passes this screen's name in the activity extra; unlike navigateToSupport, nothing is
         * finished or dismissed here.
         */
        private void onSupportClick(Dialog ret, View view) {
            Intent intent = new Intent(ret.getContext(), QCanterSupportActivity.class);
            intent.putExtra("activity", "QCanterSplashScreenActivity");
            startActivity(intent);
        }

        /**
         * Hides the soft keyboard for the window that holds the given view; the 0 flag adds no
         * extra hide conditions.
         */
        public static void hideKeyboard(FragmentActivity context, View view) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        /**
         * Checks again that the token is not empty, shows the loading row and disables the enable
         * and support buttons. It then hands the views to validateToken on a new thread, so the
         * network call stays off the UI thread.
         */
        private void submitToken(Dialog tokenDialog) {
            @SuppressLint("CutPasteId") EditText editToken = tokenDialog.findViewById(R.id.editToken);
            String token = editToken.getText().toString();
            if (token.length() > 0) {
                TextView errorMessage = tokenDialog.findViewById(R.id.token_error_message);
                LinearLayout spinnerLinearLayout = Objects.requireNonNull(tokenDialog).findViewById(R.id.loadingContainer);
                spinnerLinearLayout.setVisibility(View.VISIBLE);
                Button buttonGO = Objects.requireNonNull(tokenDialog).findViewById(R.id.enableToken);
                buttonGO.setEnabled(false);
                buttonGO.setAlpha(0.4f);
                Button supportButton = Objects.requireNonNull(tokenDialog).findViewById(R.id.supportButton);
                supportButton.setEnabled(false);
                supportButton.setAlpha(0.4f);
                // Buy and skip were already disabled by onEnableTokenClick; they are fetched only
                // so showTokenError can enable them again.
                Button buyLicenseButton = Objects.requireNonNull(tokenDialog).findViewById(R.id.buyLicense);
                Button skipEnablingApp = Objects.requireNonNull(tokenDialog).findViewById(R.id.skipEnablingApp);
                TextView textView = Objects.requireNonNull(tokenDialog).findViewById(R.id.dividerMiddle);
                Runnable r = () -> validateToken(token, errorMessage, textView, spinnerLinearLayout, buttonGO, supportButton, buyLicenseButton, skipEnablingApp, editToken);
                new Thread(r).start();
            }
        }

        /**
         * Sends the token and device id to the useToken endpoint. A reply with an error field, or
         * any failure to get or parse a reply, produces error text that is posted to the UI
         * thread. A reply without an error field counts as success.
         */
        private void validateToken(String token, TextView errorMessage, TextView textView, LinearLayout spinnerLinearLayout, Button buttonGO, Button supportButton, Button buyLicenseButton, Button skipEnablingApp, EditText editToken) {
            try {
                MediaType JSON = MediaType.parse("application/json");
                RequestBody body = RequestBody.create("{\"token\": " + JSONObject.quote(token) + ", \"deviceID\":\"" + LicenseUtil.getDeviceId(instance) + "\"}", JSON);
                Request request = new Request.Builder()
                        .url(activity.getString(R.string.useToken))
                        .method("POST", body)
                        .addHeader("lang", LicenseUtil.getDeviceLanguage())
                        .addHeader("Content-Type", "application/json")
                        .build();
                String error = null;
                try {
                    Response response = LicenseUtil.httpClient.newCall(request).execute();
                    String s = Objects.requireNonNull(response.body()).string();
                    JSONObject conf = new JSONObject(s);
                    if (conf.has("error")) {
                        error = conf.getString("error");
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(activity, "(749 processAuthorization): " + e.getMessage());
                    // Network or parse failures show a localized generic message rather than the
                    // exception's own text.
                    error = activity.getString(R.string.token_unexpected_error);
                }
                if (error != null) {
                    final String errorMessageText = error;
                    // The error is applied through a runnable posted to the error view, which
                    // keeps the view changes on the UI thread.
                    errorMessage.post(new ShowTokenErrorRunnable(this, textView, errorMessage, errorMessageText, spinnerLinearLayout, buttonGO, supportButton, buyLicenseButton, skipEnablingApp, editToken));
                } else {
                    File f = new File(QCanterSplashScreenActivity.authFilePath);
                    Properties props = new Properties();
                    props.setProperty("token", editToken.getText().toString());
                    // Expiry is the current time plus one calendar year through GregorianCalendar,
                    // stored as epoch milliseconds. checkAuthorization compares this number with
                    // System.currentTimeMillis whenever the server sends no expiration.
                    GregorianCalendar cal = new GregorianCalendar();
                    cal.setTimeInMillis(System.currentTimeMillis());
                    cal.add(Calendar.YEAR, 1);
                    props.setProperty("expiration", "" + cal.getTimeInMillis());
                    // It stores the token and the date of its expiration in authorization.bin
                    props.store(new FileOutputStream(f), null);
                    // Once a token is stored, the skip option is withdrawn before the download
                    // begins.
                    QCanterSplashScreenActivity.canSkipActivation=false;
                    downloadDataFiles(activity);
                }
            } catch (Exception e) {
                ErrorLogger.logError(activity, "(801 processAuthorization): " + e.getMessage());
            }
        }

        /**
         * textView is the dividerMiddle view from the dialog layout; it is shown together with the
         * error text.
         */
        private void showTokenError(TextView textView, TextView errorMessage, String errorMessageText, LinearLayout spinnerLinearLayout, Button buttonGO, Button supportButton, Button buyLicenseButton, Button skipEnablingApp, EditText editToken) {
            // Exibe a mensagem de erro e restaura a interface do utilizador
            textView.setVisibility(View.VISIBLE);
            errorMessage.setText(errorMessageText);
            spinnerLinearLayout.setVisibility(View.GONE);
            buttonGO.setEnabled(true);
            buttonGO.setAlpha(1f);
            supportButton.setEnabled(true);
            supportButton.setAlpha(1f);
            buyLicenseButton.setEnabled(true);
            buyLicenseButton.setAlpha(1f);
            // The skip button comes back only while canSkipActivation holds, matching the rule in
            // setupButtons.
            if(QCanterSplashScreenActivity.canSkipActivation) {
                skipEnablingApp.setEnabled(true);
                skipEnablingApp.setAlpha(1f);
            }
            // The clearing is posted so it runs as a separate, later task on the error view's
            // thread, after the error state set above has been applied.
            errorMessage.post(() -> clearErrorAfterDelay(errorMessage, editToken, textView));
        }

        /**
         * Waits three seconds on whichever thread runs it, then empties the error text and the
         * token field and hides the divider. An interrupted sleep is logged and leaves them as
         * they are.
         */
        private void clearErrorAfterDelay(TextView errorMessage, EditText editToken, TextView textView) {
            // Limpar erro após um atraso
            try {
                Thread.sleep(3000);
                errorMessage.setText("");
                editToken.setText("");
                textView.setVisibility(View.GONE);
            } catch (Exception e) {
                ErrorLogger.logError(activity,"(782 processAuthorization): " + e.getMessage());
            }
        }

        // Public entry to showTokenError for ShowTokenErrorRunnable
        public void showError(TextView textView, TextView errorMessage, String errorMessageText, LinearLayout spinnerLinearLayout, Button buttonGO, Button supportButton, Button buyLicenseButton, Button skipEnablingApp, EditText editToken) {
            showTokenError(textView, errorMessage, errorMessageText, spinnerLinearLayout, buttonGO, supportButton, buyLicenseButton, skipEnablingApp, editToken);
        }
    }


    /**
     * On a new thread, refreshes qcanter.properties from the URL in the qcanter_config string. It
     * then fetches each of four data files (red, white, liquor, sparkling) whose file is missing
     * or was last modified on an earlier UTC day, using URLs from that properties file. Afterwards
     * it hides the spinner, dismisses the stored dialog and sets canOpenMenu, whether or not any
     * download succeeded.
     */
    public static void downloadDataFiles(final FragmentActivity fragmentActivity) {
        Runnable run = () -> {
            String filename_red, filename_white, filename_liquor, filename_sparkling, qcanterConfig, fileUrl;
            File bin_canc_file_red, bin_canc_file_white, bin_canc_file_liquor,bin_canc_file_sparkling;
            int LAST_MOD_RED_DAYS;
            int LAST_MOD_WHITE_DAYS;
            int LAST_MOD_LIQUOR_DAYS;
            int LAST_MOD_SPARKLING_DAYS;
            int TODAY_DAYS;
            Date lastModDate_red;
            Date lastModDate_white;
            Date lastModDate_liquor;
            Date lastModDate_sparkling;
            boolean networkError = false;
            Properties props;

            filename_red = fragmentActivity.getFilesDir() + File.separator + "embedding_data.bin";
            bin_canc_file_red = new File(filename_red);
            // lastModified is 0 for a missing file, which gives day 0, so the day test alone would
            // also select a missing file for download.
            lastModDate_red = new Date(bin_canc_file_red.lastModified());
            filename_white = fragmentActivity.getFilesDir() + File.separator + "embedding_data_white.bin";
            bin_canc_file_white = new File(filename_white);
            lastModDate_white = new Date(bin_canc_file_white.lastModified());
            filename_liquor = fragmentActivity.getFilesDir() + File.separator + "embedding_data_liquor.bin";
            bin_canc_file_liquor = new File(filename_liquor);
            lastModDate_liquor = new Date(bin_canc_file_liquor.lastModified());
            filename_sparkling = fragmentActivity.getFilesDir() + File.separator + "embedding_data_sparkling.bin";
            bin_canc_file_sparkling = new File(filename_sparkling);
            lastModDate_sparkling = new Date(bin_canc_file_sparkling.lastModified());
            try {
                boolean hasBeenRenamed;
                // The config is written to a .new file and renamed over qcanter.properties only
                // after the whole download, so an interrupted transfer leaves the previous config
                // in place.
                File repository = new File(fragmentActivity.getFilesDir(), "qcanter.properties.new");
                OutputStream output = new FileOutputStream(repository);
                qcanterConfig = fragmentActivity.getString(R.string.qcanter_config);

                URL url = new URL(qcanterConfig);
                URLConnection conection = url.openConnection();
                conection.connect();

                InputStream input = url.openStream();
                byte[] data = new byte[8192];
                int count;
                while ((count = input.read(data)) != -1) {
                    if (count > 0) {
                        output.write(data, 0, count);
                    }
                }
                Thread.sleep(500);
                input.close();
                output.close();
                try {
                    // renameTo signals failure through its return value, which is only logged. A
                    // failed rename keeps the old config, and the data download below still
                    // proceeds.
                    hasBeenRenamed = repository.renameTo(new File(fragmentActivity.getFilesDir(), "qcanter.properties"));
                    ErrorLogger.logInfo("hasBeenRenamed: " + hasBeenRenamed);
                } catch (Exception e) {
                    ErrorLogger.logError(fragmentActivity, "(381 repository.renameTo): " + e.getMessage());
                }
            } catch (Exception e) {
                // Any failure fetching the config lands here. Only when no config exists yet is a
                // default seeded from the raw resources, together with the bundled red and white
                // data files; liquor and sparkling are not seeded.
                ErrorLogger.logError(fragmentActivity, "(385 navigateToChooseView): " + e.getMessage());

                File f2 = new File(fragmentActivity.getFilesDir(), "qcanter.properties");
                boolean exists = f2.exists();
                if (!exists) {
                    try {
                        Properties properties = new Properties();
                        Resources resources = fragmentActivity.getResources();
                        InputStream inputStream;
                        inputStream = resources.openRawResource(R.raw.qcanter_properties);
                        // load the default properties file from the raw resources
                        properties.load(inputStream);

                        File f = new File(fragmentActivity.getFilesDir(), "qcanter.properties");
                        OutputStream configOut = new FileOutputStream(f);
                        // The default is written back through Properties.store rather than copied
                        // byte for byte, so comments in the resource file are not kept.
                        properties.store(configOut, null);
                        configOut.close();

                        OutputStream out = new FileOutputStream(filename_red);
                        InputStream in = fragmentActivity.getResources().openRawResource(R.raw.embedding_data);
                        byte[] buff = new byte[8192];
                        int len;
                        while ((len = in.read(buff)) != -1) {
                            if (len > 0) {
                                out.write(buff, 0, len);
                            }
                        }
                        in.close();
                        out.close();

                        out = new FileOutputStream(filename_white);
                        in = fragmentActivity.getResources().openRawResource(R.raw.embedding_data_white);
                        byte[] buffer = new byte[8192];
                        while ((len = in.read(buffer)) != -1) {
                            if (len > 0) {
                                out.write(buffer, 0, len);
                            }
                        }
                        in.close();
                        out.close();
                        System.out.println("configuration file successfully got from resources");

                    } catch (Exception ioe) {
                        ErrorLogger.logError(fragmentActivity, "(436 navigateToChooseView): " + ioe.getMessage());
                    }
                }
                // the configuration could not be downloaded, so the data files are not downloaded either
                networkError = true;
            } finally {
                // Runs after both the success path and the failure path. If qcanter.properties
                // can't be opened or read, the catch below logs it and no data file is fetched,
                // but the spinner and menu steps after it still run.
                props = new Properties();
                try (InputStream propsStream = new FileInputStream(new File(fragmentActivity.getFilesDir(), "qcanter.properties"))) {
                    props.load(propsStream);
                    if (!networkError) {
                        // Days are whole UTC days since the epoch, from integer division of
                        // milliseconds by 86,400,000. Example: a file modified at 172,800,000 ms
                        // falls on day 2; at 259,300,000 ms today is day 3, and 3 > 2 fetches it
                        // again, while a second run on day 3 leaves it alone.
                        TODAY_DAYS = (int) ((new Date()).getTime() / 86400000);
                        LAST_MOD_RED_DAYS = (int) (lastModDate_red.getTime() / 86400000);
                        if (!bin_canc_file_red.exists() || (TODAY_DAYS > LAST_MOD_RED_DAYS)) {
                            // A missing file.red.url key makes the URL constructor throw, and the
                            // catch below then skips this file and the remaining ones.
                            fileUrl = props.getProperty("file.red.url");
                            URL url = new URL(fileUrl);
                            URLConnection conection = url.openConnection();
                            conection.connect();

                            // Each file is written to a .new file and renamed over the target only
                            // after a complete copy. A failure mid-copy keeps the previous file with
                            // its date, so it is fetched again, and the later files in this block
                            // are skipped.
                            OutputStream output_red = new FileOutputStream(filename_red + ".new");
                            InputStream input_red = url.openStream();
                            byte[] data_red = new byte[8192];
                            int count_red;

                            while ((count_red = input_red.read(data_red)) != -1) {

                                if (count_red > 0) {
                                    output_red.write(data_red, 0, count_red);
                                }
                            }
                            input_red.close();
                            output_red.close();
                            new File(filename_red + ".new").renameTo(bin_canc_file_red);
                        }

                        // White, liquor and sparkling repeat the red steps with their own keys and
                        // file names. Each is judged by its own date, so one stale file is fetched
                        // even when the others are current.
                        LAST_MOD_WHITE_DAYS = (int) (lastModDate_white.getTime() / 86400000);
                        if (!bin_canc_file_white.exists() || (TODAY_DAYS > LAST_MOD_WHITE_DAYS)) {
                            fileUrl = props.getProperty("file.white.url");
                            URL url = new URL(fileUrl);
                            URLConnection conection = url.openConnection();
                            conection.connect();

                            OutputStream output_white = new FileOutputStream(filename_white + ".new");
                            InputStream input_white = url.openStream();
                            byte[] data_white = new byte[8192];
                            int count_white;

                            while ((count_white = input_white.read(data_white)) != -1) {

                                if (count_white > 0) {
                                    output_white.write(data_white, 0, count_white);
                                }
                            }
                            input_white.close();
                            output_white.close();
                            new File(filename_white + ".new").renameTo(bin_canc_file_white);
                        }

                        LAST_MOD_LIQUOR_DAYS = (int) (lastModDate_liquor.getTime() / 86400000);
                        if (!bin_canc_file_liquor.exists() || (TODAY_DAYS > LAST_MOD_LIQUOR_DAYS)) {
                            fileUrl = props.getProperty("file.liquor.url");
                            URL url = new URL(fileUrl);
                            URLConnection conection = url.openConnection();
                            conection.connect();

                            OutputStream output_liquor = new FileOutputStream(filename_liquor + ".new");
                            InputStream input_liquor = url.openStream();
                            byte[] data_liquor = new byte[8192];
                            int count_liquor;

                            while ((count_liquor = input_liquor.read(data_liquor)) != -1) {

                                if (count_liquor > 0) {
                                    output_liquor.write(data_liquor, 0, count_liquor);
                                }
                            }
                            input_liquor.close();
                            output_liquor.close();
                            new File(filename_liquor + ".new").renameTo(bin_canc_file_liquor);
                        }

                        LAST_MOD_SPARKLING_DAYS = (int) (lastModDate_sparkling.getTime() / 86400000);
                        if (!bin_canc_file_sparkling.exists() || (TODAY_DAYS > LAST_MOD_SPARKLING_DAYS)) {
                            fileUrl = props.getProperty("file.sparkling.url");
                            URL url = new URL(fileUrl);
                            URLConnection conection = url.openConnection();
                            conection.connect();

                            OutputStream output_sparkling = new FileOutputStream(filename_sparkling + ".new");
                            InputStream input_sparkling = url.openStream();
                            byte[] data_sparkling = new byte[8192];
                            int count_sparkling;

                            while ((count_sparkling = input_sparkling.read(data_sparkling)) != -1) {

                                if (count_sparkling > 0) {
                                    output_sparkling.write(data_sparkling, 0, count_sparkling);
                                }
                            }
                            input_sparkling.close();
                            output_sparkling.close();
                            new File(filename_sparkling + ".new").renameTo(bin_canc_file_sparkling);
                        }
                        System.out.println("data file downloaded successfully");
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(fragmentActivity, "(537 navigateToChooseView): " + e.getMessage());
                }
                // The spinner is looked up on the activity given to this method, and hiding it and
                // dismissing the dialog are posted to the UI thread after all downloads or
                // failures.
                fragmentActivity.findViewById(R.id.spinner).post(() -> {
                    ProgressBar spinner = fragmentActivity.findViewById(R.id.spinner);
                    spinner.setVisibility(View.GONE);
                    // currentDialog may be the token dialog or a message dialog, whichever was
                    // created last.
                    if(currentDialog!=null) currentDialog.dismiss();
                });
                // Set whether or not the downloads succeeded; from here on navigateToMenuActivity
                // lets the user through.
                canOpenMenu = true;
            }
        };
        new Thread(run).start();
    }

    /**
     * Dialog that can't be cancelled, showing one message with an OK button and a support button.
     * goOn and closeOnClick decide what OK does: close the app, continue to the data download, or
     * go back to the buy-license dialog.
     */
    public static class UserMessageDialog extends DialogFragment {
        FragmentActivity activity;
        String message;
        boolean goOn;
        boolean closeOnClick;

        public UserMessageDialog(FragmentActivity fragmentActivity, String message, boolean goOn, boolean closeOnClick) {
            activity = fragmentActivity;
            this.message = message;
            this.goOn = goOn;
            this.closeOnClick = closeOnClick;
        }

        @SuppressLint("InflateParams")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = requireActivity().getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.usermessage_dialog, null);
            builder.setView(dialogView);
            Dialog ret = builder.create();
            // Like TokenInputDialog, registers itself as the dialog that downloadDataFiles
            // dismisses at the end.
            QCanterSplashScreenActivity.currentDialog = ret;
            ret.setCancelable(false);
            ret.setCanceledOnTouchOutside(false);
            ret.setOnShowListener(di -> setupMessageDialog(ret, di));
            return ret;
        }

        private void setupMessageDialog(Dialog ret, DialogInterface dialogInterface) {
            TextView messageBox = ret.findViewById(R.id.token_message);
            messageBox.setText(message);
            Button b = ret.findViewById(R.id.okMessage);
            // With closeOnClick, the OK button takes the close label, matching what onOkClick then
            // does.
            if (closeOnClick) {
                b.setText(R.string.close);
            }
            b.setOnClickListener(view -> onOkClick(ret, view));

            Button supportButtonUserMessage = ret.findViewById(R.id.supportButtonUserMessage);
            supportButtonUserMessage.setOnClickListener(view -> onSupportClick(ret,view));
        }

        /**
         * closeOnClick takes priority: finish plus System.exit(0) ends the process, so the goOn
         * branch below is not reached. Otherwise, goOn true hides the spinner and starts the
         * download, and goOn false reopens the buy-license dialog.
         */
        private void onOkClick(Dialog ret, View view) {
            ret.dismiss();
            if (closeOnClick) {
                activity.finish();
                System.exit(0);
            }
            if(goOn) {
                ProgressBar spinner = activity.findViewById(R.id.spinner);
                spinner.setVisibility(View.GONE);
                downloadDataFiles(activity);
            } else {
                showBuyLicenseDialog(activity);
            }
        }

        /**
         * Opens support with this screen's name in the activity extra; the message dialog itself
         * is not dismissed.
         */
        private void onSupportClick(Dialog ret, View view) {
            Intent intent = new Intent(ret.getContext(), QCanterSupportActivity.class);
            intent.putExtra("activity", "QCanterSplashScreenActivity");
            startActivity(intent);
        }

    }

    /**
     * Ignores taps until downloadDataFiles has set canOpenMenu. The flag is static and never reset
     * in this class, so it stays true for the rest of the process.
     */
    public void navigateToMenuActivity(View view) {
        if (canOpenMenu) {
            Intent intent = new Intent(this, QCanterMenuActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Unlike the dialogs' support buttons, this one also finishes the splash screen, which takes
     * it off the back stack.
     */
    public void navigateToSupport(View view) {
        Intent intent = new Intent(this, QCanterSupportActivity.class);
        intent.putExtra("activity", "QCanterSplashScreenActivity");
        startActivity(intent);
        finish();
    }
}
