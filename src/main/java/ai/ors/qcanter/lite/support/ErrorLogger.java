/*
 * Reports errors both to logcat and to a remote log endpoint, and writes plain info lines to
 * logcat. logError tags the message and logs it locally together with the device ID. It then hands
 * only the tagged message to a background thread that POSTs it as JSON, so callers never block on
 * the network.
 */
package ai.ors.qcanter.lite.support;

import ai.ors.whitenoise.lite.R;

import android.app.Activity;
import android.util.Log;

import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.Request;

import org.json.JSONObject;

public class ErrorLogger {
    
    /**
     * Log an error with full device context
     */
    public static void logError(Activity activity, String error) {
        final String exceptionAsString = "ERR: " + error;
        final String uniqueId = LicenseUtil.getDeviceId(activity);
        Log.e("[LOG] saveErrorLog ", uniqueId + " / " + exceptionAsString);
        sendLogToServer(activity, exceptionAsString);
    }
    
    /**
     * Send log message to server endpoint
     */
    private static void sendLogToServer(Activity activity, String messageToLog) {
        try {
            Runnable runnableToSave = () -> {
                // JSONObject.quote adds the surrounding quotes and escapes quotes and control
                // characters, keeping the body valid JSON for any message text.
                RequestBody body = RequestBody.create("{\"log\": " + JSONObject.quote(messageToLog) + "}",
                        MediaType.parse("application/json"));
                Request requestObjSave = new Request.Builder()
                        .url(activity.getString(R.string.saveLogApp))
                        .method("POST", body)
                        .addHeader("Content-Type", "application/json")
                        .build();
                
                try {
                    LicenseUtil.httpClient.newCall(requestObjSave).execute();
                } catch (Exception e) {
                    // Failures fall back to logInfo rather than logError, so a failed send does
                    // not start another send.
                    ErrorLogger.logInfo("(sendLog): " + e.getMessage());
                }
            };
            new Thread(runnableToSave).start();
        } catch (Exception e) {
            ErrorLogger.logInfo("(sendLog): " + e.getMessage());
        }
    }
    
    /**
     * Log an info message
     */
    public static void logInfo(String message) {
        Log.i("[LOG]", message);
    }
}
