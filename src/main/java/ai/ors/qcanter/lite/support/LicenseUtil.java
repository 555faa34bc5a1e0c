/*
 * Licensing and device helpers built around one shared OkHttp client. The authorization token is
 * stored as a "token" property in authorization.bin under the app files directory.
 * checkOnlineTokenValidity sends it with the app version and device ID from a background thread.
 * If the reply carries an expiration message, it posts triggerBuyAlertDialog to the UI thread,
 * which fetches a purchase URL on another thread and posts showBuyAlertDialog through a view of
 * the current screen. Request failures go through handleRequestError, which shows a blocking
 * message via raiseMessage and logs it. Several helpers read QCanterSplashScreenActivity.instance,
 * so that activity must exist first.
 */
package ai.ors.qcanter.lite.support;

import ai.ors.qcanter.lite.QCanterSplashScreenActivity;
import ai.ors.whitenoise.lite.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.File;
import java.io.FileInputStream;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.json.JSONObject;

public class LicenseUtil {

    /**
     * One client shared by the requests here, in ErrorLogger and in TrialModeManager. Each call
     * uses the blocking execute() and is made inside a new Thread.
     */
    public static final OkHttpClient httpClient = new OkHttpClient().newBuilder().build();

    /**
     * Back-press handler, enabled from creation, that opens `to` without animation and finishes
     * the current activity in place of the default back behaviour.
     */
    public static OnBackPressedCallback createNavigationCallback(final Activity activity, final Context from, final Class to){
        return new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Intent i2 = new Intent(from, to);
                i2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivity(i2);
                activity.finish();
            }
        };
    }
    
    /**
     * Style the status bar, the navigation bar and the action bar
     */
    public static void styleStatusBar(Context context, Window window, ActionBar supportActionBar) {
        // Set the window to full screen
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // One colour for the status bar, navigation bar and action bar. The action bar is then
        // hidden, so its background shows only if it is shown again later.
        int themeColor = Color.parseColor(context.getString(R.color.black));
        window.setStatusBarColor(themeColor);
        window.setNavigationBarColor(themeColor);
        ColorDrawable colorDrawable = new ColorDrawable(themeColor);
        supportActionBar.setBackgroundDrawable(colorDrawable);
        supportActionBar.hide();
    }
    
    /**
     * Read the authorization token from the authorization file
     */
    public static String readAuthToken(Activity activity) {
        // Returns "-" when the file is missing or unreadable, and null when it loads but has no
        // token key.
        try {
            String authFileName = activity.getApplicationContext().getFilesDir() +
                    File.separator + "authorization.bin";
            File authFile = new File(authFileName);
            Properties auth = new Properties();
            auth.load(new FileInputStream(authFile));
            return auth.getProperty("token");
        } catch (Exception e) {
            return "-";
        }
    }
    
    /**
     * Get the application version name
     */
    public static String getAppVersion(Activity activity) {
        // Falls back to "-" if the package info cannot be read.
        try {
            PackageInfo pInfo = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception e) {
            return "-";
        }
    }
    
    /**
     * Get the unique device ID based on network interface
     */
    public static String getDeviceId(Activity activity) {
        // Among interfaces that have a hardware address, picks the one whose display name sorts
        // first ignoring case. The ID is that name followed by each address byte as an unsigned
        // decimal after an X: name eth0 with bytes 0x0A and 0xFF gives eth0X10X255. Any exception
        // is logged and replaced by a fixed fallback string.
        StringBuilder buf = new StringBuilder();
        try {
            // Acts as an upper bound: only names comparing below "Z" can be taken, so if no
            // interface qualifies the result stays empty.
            String minNameName = "Z";
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                byte[] mac = intf.getHardwareAddress();
                if (mac != null) {
                    if (intf.getDisplayName().compareToIgnoreCase(minNameName) < 0) {
                        minNameName = intf.getDisplayName();
                        buf = new StringBuilder(minNameName);
                        for (byte aMac : mac) {
                            // The & 0xFF mask turns the signed byte into 0-255, so 0xFF prints as
                            // 255, not -1.
                            buf.append("X").append(aMac & 0xFF);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logError(activity, "(109 getUniqueID) " + ex.getMessage());
            buf = new StringBuilder("boh!?!");
        }
        return buf.toString();
    }
    
    /**
     * Trigger the buy license alert dialog based on expiration status
     */
    public static void triggerBuyAlertDialog(Activity activity, JSONObject conf) {
        // A null conf means the trial ran out and the bundled expired_trial text is used.
        // Otherwise the server's expirationMessage is used; if that key is missing, getString
        // throws and the error is only logged, with no dialog.
        try {
            String tempExpirationMessage;
            if (conf != null) {
                tempExpirationMessage = conf.getString("expirationMessage");
            } else {
                tempExpirationMessage = activity.getString(R.string.expired_trial);
            }
            final String expirationMessage = tempExpirationMessage;
            
            // The purchase URL is fetched off the UI thread. A Request built with no method
            // defaults to GET.
            Thread threadBuyLicense = new Thread(() -> {
                Request requestBuyURL = new Request.Builder()
                        .url(activity.getString(R.string.getUrlForBuyLicense))
                        .addHeader("lang", getDeviceLanguage())
                        .addHeader("Content-Type", "application/json")
                        .build();
                try {
                    Response responseBuyURL = httpClient.newCall(requestBuyURL).execute();
                    String bodyBuyURL = Objects.requireNonNull(responseBuyURL.body()).string();
                    JSONObject conf1 = new JSONObject(bodyBuyURL);
                    
                    // The reply must carry TOKEN_URL_BUY. A missing key, unparsable JSON or a
                    // network failure all end in handleRequestError.
                    final String urlForBuy = conf1.getString("TOKEN_URL_BUY");
                    String className = activity.getComponentName().getClassName();
                    
                    // The dialog has to be built on the UI thread, so it is posted through a view
                    // from the current screen's layout, chosen by the activity's class name. Any
                    // other class falls back to glassWineRed.
                    switch (className) {
                        case "ai.ors.qcanter.lite.QCanterActivity":
                            activity.findViewById(R.id.on_off_simple).post(() -> 
                                showBuyAlertDialog(activity, expirationMessage, urlForBuy));
                            break;
                        case "ai.ors.qcanter.lite.QCanterMenuActivity":
                            activity.findViewById(R.id.firstSection).post(() -> 
                                showBuyAlertDialog(activity, expirationMessage, urlForBuy));
                            break;
                        case "ai.ors.qcanter.lite.QCanterChooseActivity":
                        default:
                            activity.findViewById(R.id.glassWineRed).post(() -> 
                                showBuyAlertDialog(activity, expirationMessage, urlForBuy));
                            break;
                    }
                } catch (Exception ex) {
                    // The activity must also be a FragmentActivity here, or the cast throws.
                    handleRequestError(ex, "(Thread buy_license_url)", (FragmentActivity) activity);
                }
            });
            threadBuyLicense.start();
        } catch (Exception ex) {
            ErrorLogger.logError(activity, "(169 triggerBuyAlertDialog): " + ex.getMessage());
        }
    }
    
    /**
     * Show the buy alert dialog with renew/buy options
     */
    private static void showBuyAlertDialog(Activity activity, String expirationMessage, String urlForBuy) {
        try {
            // The dialog cannot be cancelled, so the user must pick a button. Renew restarts the
            // splash screen and finishes this activity. Buy opens urlForBuy with whatever app
            // handles it and keeps this activity.
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            TextView textView = new TextView(alertDialog.getContext());
            textView.setTypeface(alertDialog.getContext().getResources()
                    .getFont(R.font.lato_regular));
            textView.setPadding(40, 40, 20, 40);
            textView.setTextColor(activity.getColor(R.color.black));
            textView.setTextSize(20);
            textView.setText(expirationMessage);
            alertDialog.setCustomTitle(textView);
            alertDialog.setCancelable(false);
            
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.renew_license),
                    (dialog, which) -> {
                        Intent i2 = new Intent(activity, QCanterSplashScreenActivity.class);
                        activity.startActivity(i2);
                        activity.finish();
                        dialog.dismiss();
                    });
            
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(R.string.buy_new_license),
                    (dialog, which) -> {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlForBuy));
                        activity.startActivity(browserIntent);
                        dialog.dismiss();
                    });
            
            alertDialog.show();
            
            // Style dialog buttons
            try {
                // AlertDialog creates its buttons only in show(); getButton returns null before
                // that, so styling has to follow the show call.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(activity.getColor(R.color.garnetDark));
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTypeface(alertDialog.getContext().getResources()
                                .getFont(R.font.lato_regular));
                alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                        .setTextColor(activity.getColor(R.color.garnetDark));
                alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                        .setTypeface(alertDialog.getContext().getResources()
                                .getFont(R.font.lato_regular));
            } catch (Exception ex) {
                ErrorLogger.logError(activity, "(215 alertDialog setTextColor): " + ex.getMessage());
            }
        } catch (Exception ex) {
            ErrorLogger.logError(activity, "(219 triggerBuyAlertDialog): " + ex.getMessage());
        }
    }
    
    /**
     * Check online whether the token is still valid
     */
    public static void checkOnlineTokenValidity(Activity activity, View view) {
        // Reads the token directly. Without the file, or if loading fails, the token stays null
        // and is sent as the text null.
        String authFileName = activity.getApplicationContext().getFilesDir() +
                File.separator + "authorization.bin";
        File authFile = new File(authFileName);
        String tempToken = null;
        
        if (authFile.exists()) {
            try {
                Properties auth = new Properties();
                auth.load(new FileInputStream(authFile));
                tempToken = auth.getProperty("token");
            } catch (Exception ex) {
                ErrorLogger.logError(activity, "(233 checkOnlineTokenValidity FIRST): " + ex.getMessage());
            }
        }
        
        final String finalToken = tempToken;
        
        Runnable runnable = () -> {
            // The device ID is taken from the splash activity instance rather than from the
            // activity passed in.
            RequestBody body = RequestBody.create("{\"token\": \"" + finalToken + "\", \"version\": \"" +
                    getAppVersion(activity) + "\", \"deviceID\":\"" + getDeviceId(QCanterSplashScreenActivity.instance) + "\"}",
                    MediaType.parse("application/json"));
            Request requestObj = new Request.Builder()
                    .url(activity.getString(R.string.checkTokenValidityAndTrialMode))
                    .method("POST", body)
                    .addHeader("lang", getDeviceLanguage())
                    .addHeader("Content-Type", "application/json")
                    .build();
            
            try {
                Response response = httpClient.newCall(requestObj).execute();
                String responseBody = Objects.requireNonNull(response.body()).string();
                JSONObject conf1 = new JSONObject(responseBody);
                
                // getString renders a JSON null as the text null, so both a missing key and an
                // explicit null skip the dialog. Otherwise the dialog is started on the UI thread
                // via view.post.
                if (conf1.has("expirationMessage") &&
                        !conf1.getString("expirationMessage").equals("null")) {
                    view.post(() -> triggerBuyAlertDialog(activity, conf1));
                }
            } catch (Exception ex) {
                ErrorLogger.logInfo("getCause:" + ex.getCause());
                handleRequestError(ex, "(checkOnlineTokenValidity)", (FragmentActivity) activity);
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }
    
    /**
     * Hide the splash spinner and display a user message dialog
     */
    public static void raiseMessage(FragmentActivity fragmentActivity, String message,
                                    boolean goOn, boolean closeOnClick) {
        try {
            // The spinner is looked up on the splash activity, whatever activity is passed in, and
            // hidden on the UI thread. A failure here is logged, and the dialog is still shown.
            ProgressBar spinner = QCanterSplashScreenActivity.instance.findViewById(R.id.spinner);
            fragmentActivity.runOnUiThread(() -> spinner.setVisibility(View.GONE));
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logError(QCanterSplashScreenActivity.instance, "(274 raiseMessage): " + e.getMessage());
        }
        // goOn and closeOnClick go straight to UserMessageDialog. Because it cannot be cancelled,
        // only its own controls close it; message_app is its fragment-manager tag.
        DialogFragment messageDialog = new QCanterSplashScreenActivity.UserMessageDialog(fragmentActivity,
                message, goOn, closeOnClick);
        messageDialog.setCancelable(false);
        messageDialog.show(fragmentActivity.getSupportFragmentManager(), "message_app");
    }
    
    /**
     * Get the device language code
     */
    public static String getDeviceLanguage() {
        // Returns the language of the first preferred locale, such as en or de, and needs the
        // splash instance to be set.
        return QCanterSplashScreenActivity.instance
                .getResources()
                .getConfiguration()
                .getLocales()
                .get(0)
                .getLanguage();
    }
    
    /**
     * Handle request errors and display appropriate messages
     */
    public static void handleRequestError(Exception e, String errorLocation, FragmentActivity activity) {
        String toShow;
        // Exact class match, so subclasses of UnknownHostException fall through to the generic
        // ws_error text.
        if (e.getClass().equals(UnknownHostException.class)) {
            toShow = activity.getString(R.string.network_needed);
        } else if (e.getClass().toString().contains("ViewRootImpl$CalledFromWrongThreadException")) {
            toShow = "CODING ERROR: " + e.getMessage();
        } else {
            toShow = activity.getString(R.string.ws_error);
        }
        // Shows the dialog with goOn false and closeOnClick true, then logs the error with its
        // location tag.
        raiseMessage(activity, toShow, false, true);
        ErrorLogger.logError(activity, "(290 checkIfWSReply): " + e.getMessage() +
                " / errorLocation: " + errorLocation);
    }
    
    /**
     * Open email client to contact support with device information
     */
    public static void contactSupportByEmail(Activity activity, int executionDone, int maxExecution) {
        // Builds a prefilled support email. The user writes above a divider, and below it follow
        // the device brand, model, Android release, device ID, activation token and trial usage; 3
        // runs out of 10 shows 3/10.
        String emailBody = activity.getString(R.string.writeBelow) +
                "\n\n\n---------------------------------------------------\n" +
                activity.getString(R.string.dontEdit);
        emailBody += "\n" + activity.getString(R.string.brand) + ": " + Build.BRAND;
        emailBody += "\n" + activity.getString(R.string.model) + ": " + Build.MODEL;
        emailBody += "\n" + activity.getString(R.string.release) + ": " + Build.VERSION.RELEASE;
        emailBody += "\n" + activity.getString(R.string.deviceID) + ": " + getDeviceId(activity);
        emailBody += "\n" + activity.getString(R.string.activationCode) + ": " +
                readAuthToken(activity);
        
        emailBody += "\n" + activity.getString(R.string.numberOfTrial) + ": " +
                executionDone + "/" + maxExecution;
        emailBody += "\n\n\n---------------------------------------------------\n\n\n";
        emailBody += "\n" + activity.getString(R.string.isPlayStore);
        
        // Subject and body are percent-encoded so newlines and symbols survive inside the mailto
        // URI.
        String uriText =
                "mailto:info@support.example" +
                        "?&subject=" + Uri.encode(activity.getString(R.string.subject)) +
                        "&body=" + Uri.encode(emailBody);
        // ACTION_SENDTO with a mailto URI targets email apps only. If none is installed, the
        // ActivityNotFoundException reaches handleRequestError and shows the generic ws_error
        // message.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse(uriText));
        try {
            activity.startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            handleRequestError(e, "(contactSupportByEmail)", (FragmentActivity) activity);
        }
    }
}
