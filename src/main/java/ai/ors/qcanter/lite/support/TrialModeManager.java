package ai.ors.qcanter.lite.support;

import ai.ors.qcanter.lite.QCanterSplashScreenActivity;
import ai.ors.whitenoise.lite.R;

import android.app.Activity;

import e.a0;
import e.b0;
import e.w;
import e.z;

import java.util.Objects;

import org.json.JSONObject;

public class TrialModeManager {
    
    /**
     * Start trial mode for the app
     */
    public static void startTrialMode(Activity activity) {
        // Marks the trial as used on the server only. No local flag changes.
        sendUseTrialRequest(activity);
    }
    
    /**
     * Check if user has used trial mode and trigger buy alert dialog if needed
     */
    public static void checkIfNeedToTriggerBuyAlertDialog(Activity activity) {
        try {
            // canSkipActivation is written from this worker thread. Card lists built before the
            // reply arrives still see the old value.
            Runnable runnableCheckIfTrial = () -> {
                a0 body = a0.c("{\"deviceID\":\"" + 
                        LicenseUtil.getDeviceId(activity) + "\"}",
                        w.f("application/json"));
                z requestObjCheckIfTrial = new z.a_2()
                        .g(activity.getString(R.string.hasUsedTrialMode))
                        .e("POST", body)
                        .a("lang", LicenseUtil.getDeviceLanguage())
                        .a("Content-Type", "application/json")
                        .b();
                
                try {
                    b0 responseCheckIfTrial = LicenseUtil.httpClient
                            .y(requestObjCheckIfTrial).r();
                    String responseBodyCheckIfTrial = Objects.requireNonNull(
                            responseCheckIfTrial.r()).D();
                    JSONObject confCheckIfTrial = new JSONObject(responseBodyCheckIfTrial);
                    
                    // canSkipActivation is the inverse of hasUsedTrialMode. A missing key throws,
                    // is logged, and leaves the flag unchanged.
                    boolean canSkipResult = !confCheckIfTrial.getBoolean("hasUsedTrialMode");
                    QCanterSplashScreenActivity.canSkipActivation = canSkipResult;
                    
                    if (!canSkipResult) {
                        // A null conf selects the bundled expired_trial message. The call only
                        // starts another thread and posts the dialog to the UI thread.
                        LicenseUtil.triggerBuyAlertDialog(activity, null);
                    }
                } catch (Exception e) {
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
                a0 body = a0.c("{\"deviceID\":\"" + 
                        LicenseUtil.getDeviceId(activity) + "\"}",
                        w.f("application/json"));
                z requestObjUseTrialMode = new z.a_2()
                        .g(activity.getString(R.string.useTrialMode))
                        .e("PUT", body)
                        .a("lang", LicenseUtil.getDeviceLanguage())
                        .a("Content-Type", "application/json")
                        .b();
                
                try {
                    // The response is discarded. Only exceptions are reported.
                    LicenseUtil.httpClient.y(requestObjUseTrialMode).r();
                } catch (Exception e) {
                    // Errors are shown on the splash activity, whichever activity started the
                    // request.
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
