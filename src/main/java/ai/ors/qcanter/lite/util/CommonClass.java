/*
 * Shared Android helpers for window styling, remote error logging, version lookup and a background
 * licence-token check. Error reports and the token check both post JSON through the single static
 * OkHttp client, each on its own worker thread, so the calling UI thread is not blocked. The token
 * check reads a token from a properties file in app storage and asks the server whether it has
 * expired. If the reply carries an expiry message, it switches back to the UI thread and shows a
 * dialog that sends the user either to the splash screen or to a purchase page.
 */
package ai.ors.qcanter.lite.util;

import ai.ors.qcanter.lite.QCanterSplashScreenActivity;
import ai.ors.qcanter.lite.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class CommonClass {
    /**
     * One client serves every request made here, so its connection pool is shared rather than
     * rebuilt for each call.
     */
    public static final OkHttpClient client = new OkHttpClient().newBuilder()
                                                            .build();



    /**
     * Goes fullscreen, paints the status bar, the navigation bar and the action bar with the same
     * colour, then hides the action bar; actionBar must not be null.
     */
    public static void customizeStatusBar(Context context, Window window, ActionBar actionBar){
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The colour resource is read as text and parsed, so it must resolve to a form that
        // Color.parseColor accepts, such as #RRGGBB.
        int color = Color.parseColor(context.getString(R.color.dark2));
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);
        ColorDrawable colorDrawable = new ColorDrawable(color);
        actionBar.setBackgroundDrawable(colorDrawable);
        actionBar.hide();
    }

    /**
     * Flattens the full stack trace, including causes, into one string prefixed with ERR: and
     * hands it to sendLog, which returns before the request is sent.
     */
    public static void saveErrorLog(Activity activity, Throwable error){
        StringWriter sw = new StringWriter();
        error.printStackTrace(new PrintWriter(sw));
        String exceptionAsString = "ERR: " + sw.toString();
        sendLog(activity, exceptionAsString);
    }

     private static void sendLog(Activity activity, String messageToLog){
        RequestBody body = RequestBody.create("{\"log\": \""+messageToLog+"\"}",
                MediaType.parse("application/json"));
        // The endpoint comes from the saveLogApp string resource; the activity is used here only
        // for that resource lookup.
        Request request = new Request.Builder().url(activity.getString(R.string.saveLogApp))
                .method("POST", body)
                .addHeader("Content-Type", "application/json")
                .build();
        // Sent from a worker thread: callers are on the UI thread, where Android rejects network calls.
        new Thread(() -> {
            try {
                // Closing the response releases its connection; the reply body is never read, and
                // failures are only printed.
                client.newCall(request).execute().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
     }

     /**
      * Returns the versionName from the package manager, or - if the lookup throws.
      */
     public static String getVersion(Activity activity){
        String version;
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
            version = "-";
        }
        return version;
     }

     /**
      * The view is used only to post the dialog back onto its UI thread; the method itself returns
      * at once, and the network check runs on a new thread.
      */
     public static void checkOnlineTokenValidity(Activity activity, View view){
        // Captured on the calling thread and sent as the lang header of the check request.
        String languageForHeader = Locale.getDefault().getLanguage();
        String authFileName = activity.getApplicationContext().getFilesDir() + File.separator + "authorization.bin";
        String token = null;
        File authFile = new File(authFileName);
        try{
            Properties prop = new Properties();
            // The auth file is read as a Properties file. A missing file or a read error sends the
            // user to the splash screen and finishes this activity, and execution then carries on
            // to start the check with token still null.
            prop.load((new FileInputStream(authFile)));
            token = prop.getProperty("token");
        } catch (Exception e){
            CommonClass.saveErrorLog(activity, e);
            e.printStackTrace();
            Intent intent = new Intent(activity, QCanterSplashScreenActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }
        // A copy that is never reassigned, so the anonymous Runnable below can capture it.
        String finalToken = token;
        Runnable isTokenValid = new Runnable() {
             @Override
             public void run() {
                 RequestBody body = RequestBody.create("{\"token\": \""+ finalToken +"\", " +
                         "\"version\": \""+ CommonClass.getVersion(activity) +" \"}",
                         MediaType.parse("application/json"));
                 Request request = new Request.Builder().url(activity.getString(R.string.token_verify_url))
                         .method("POST", body)
                         .addHeader("lang", languageForHeader)
                         .addHeader("Content-Type", "application/json")
                         .build();
                 try {
                     Response response = client.newCall(request).execute();
                     JSONObject conf = new JSONObject(Objects.requireNonNull(response.body()).string());
                     // No dialog appears unless the reply has an expirationMessage whose value is
                     // not the text null; a JSON null also reads back as that text.
                     if ((!conf.has("expirationMessage")) || "null".equals(conf.getString("expirationMessage"))){
                         return;
                     }
                     // Dialog work must run on the UI thread, so it is posted through the view
                     // from this worker thread.
                     view.post(new Runnable() {
                         @Override
                         public void run() {
                             try {
                                 String expirationMessage = conf.getString("expirationMessage");
                                 String urlForBuy = conf.getString("urlForBuy");
                                 AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                                 alertDialog.setTitle(expirationMessage);
                                 // Not cancelable, so the user must pick one of the two buttons to
                                 // leave it.
                                 alertDialog.setCancelable(false);
                                 alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.renew_license),
                                         new DialogInterface.OnClickListener() {
                                             public void onClick(DialogInterface dialog, int which) {
                                                 // With the auth file gone, the next token load
                                                 // fails, so a later check also routes to the splash
                                                 // screen.
                                                 authFile.delete();
                                                 Intent intent = new Intent(activity, QCanterSplashScreenActivity.class);
                                                 activity.startActivity(intent);
                                                 activity.finish();
                                                 dialog.dismiss();
                                             }
                                         });
                                 alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,activity.getString(R.string.buy_new_license),
                                         new DialogInterface.OnClickListener() {
                                             public void onClick(DialogInterface dialog, int which) {
                                                 // Also deletes the auth file before opening
                                                 // urlForBuy in a browser; unlike the renew button,
                                                 // this one does not finish the activity.
                                                 authFile.delete();
                                                 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlForBuy));
                                                 activity.startActivity(browserIntent);
                                                 dialog.dismiss();
                                             }
                                         });
                                 alertDialog.show();
                                 // The buttons exist only once the dialog is shown, so the styling
                                 // must follow show(); getButton would return null before that.
                                 alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(activity.getResources().getColor(R.color.dark2));
                                 alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(12f);
                                 alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.salmon2));
                                 alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(12f);
                             } catch (Exception e) {
                                 CommonClass.saveErrorLog(activity, e);
                                 e.printStackTrace();
                             }
                         }
                     });
                 } catch (Exception e){
                     CommonClass.saveErrorLog(activity, e);
                     e.printStackTrace();
                 }
             }
         };
        new Thread(isTokenValid).start();
     }
}
