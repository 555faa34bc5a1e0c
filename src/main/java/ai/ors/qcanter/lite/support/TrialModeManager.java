/*
 * Talks to the trial-mode endpoints, sending each request from its own background thread with the
 * device ID as the JSON body. checkIfNeedToTriggerBuyAlertDialog asks whether this device has
 * already used its trial and stores the answer in QCanterSplashScreenActivity.canSkipActivation,
 * which CardListBuilder reads to restrict the card list. When the trial is used up, it opens the
 * buy dialog. startTrialMode reports the trial as taken with a PUT whose reply is ignored.
 */
package ai.ors.qcanter.lite.support;

import ai.ors.qcanter.lite.QCanterSplashScreenActivity;
import ai.ors.whitenoise.lite.R;

import android.app.Activity;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.Request;

import java.util.Objects;

import org.json.JSONObject;

public class TrialModeManager {
    
    /**
     * Start trial mode for the app
     */
    public static void startTrialMode(Activity activity) {
        // Only delegates; it returns before the request is sent.
        sendUseTrialRequest(activity);
    }
    
    /**
     * Check if user has used trial mode and trigger buy alert dialog if needed
     */
    public static void checkIfNeedToTriggerBuyAlertDialog(Activity activity) {
        try {
            Runnable runnableCheckIfTrial = () -> {
                // The device ID is computed on this background thread, so the interface
                // enumeration stays off the caller's thread.
                RequestBody body = RequestBody.create("{\"deviceID\":\"" + 
                        LicenseUtil.getDeviceId(activity) + "\"}",
                        MediaType.parse("application/json"));
                Request requestObjCheckIfTrial = new Request.Builder()
                        .url(activity.getString(R.string.hasUsedTrialMode))
                        .method("POST", body)
                        .addHeader("lang", LicenseUtil.getDeviceLanguage())
                        .addHeader("Content-Type", "application/json")
                        .build();
                
                try {
                    Response responseCheckIfTrial = LicenseUtil.httpClient
                            .newCall(requestObjCheckIfTrial).execute();
                    String responseBodyCheckIfTrial = Objects.requireNonNull(
                            responseCheckIfTrial.body()).string();
                    JSONObject confCheckIfTrial = new JSONObject(responseBodyCheckIfTrial);
                    
                    // The reply must hold a boolean hasUsedTrialMode; true sets canSkipActivation
                    // to false. The flag is written from this thread, so a card list built before
                    // the reply arrives uses the earlier value.
                    boolean canSkipResult = !confCheckIfTrial.getBoolean("hasUsedTrialMode");
                    QCanterSplashScreenActivity.canSkipActivation = canSkipResult;
                    
                    if (!canSkipResult) {
                        // A null conf selects the bundled expired_trial message instead of a
                        // server one.
                        LicenseUtil.triggerBuyAlertDialog(activity, null);
                    }
                } catch (Exception e) {
                    // Failures here are only logged, and canSkipActivation keeps its previous
                    // value.
                    ErrorLogger.logError(activity, "(43 checkIfNeedToTriggerBuyAlertDialog): " + 
                            e.getMessage());
                }
            };
            new Thread(runnableCheckIfTrial).start();
        } catch (Exception ex2) {
            ErrorLogger.logError(QCanterSplashScreenActivity.instance, 
                    "(50 checkIfNeedToTriggerBuyAlertDialog): " + ex2.getMessage());
        }
    }
    
    /**
     * Send request to mark trial mode as used
     */
    private static void sendUseTrialRequest(Activity activity) {
        try {
            Runnable useTrialModeRunnable = () -> {
                RequestBody body = RequestBody.create("{\"deviceID\":\"" + 
                        LicenseUtil.getDeviceId(activity) + "\"}",
                        MediaType.parse("application/json"));
                Request requestObjUseTrialMode = new Request.Builder()
                        .url(activity.getString(R.string.useTrialMode))
                        .method("PUT", body)
                        .addHeader("lang", LicenseUtil.getDeviceLanguage())
                        .addHeader("Content-Type", "application/json")
                        .build();
                
                try {
                    // The response is ignored. Only exceptions, such as having no network, reach
                    // handleRequestError; an HTTP error status passes without notice.
                    LicenseUtil.httpClient.newCall(requestObjUseTrialMode).execute();
                } catch (Exception e) {
                    // Errors are shown on the splash activity, not on the activity passed in.
                    LicenseUtil.handleRequestError(e, "(useTrialMode)", 
                            QCanterSplashScreenActivity.instance);
                }
            };
            new Thread(useTrialModeRunnable).start();
        } catch (Exception ex2) {
            LicenseUtil.handleRequestError(ex2, "(useTrialMode)", 
                    QCanterSplashScreenActivity.instance);
        }
    }
}
