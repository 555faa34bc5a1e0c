package ai.ors.qcanter.lite;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Holds the token dialog's views and error text so that showing the error can be posted to the
 * UI thread as a Runnable.
 */
public final class ShowTokenErrorRunnable implements Runnable {
    public final QCanterSplashScreenActivity.TokenInputDialog dialog;
    public final TextView textView;
    public final TextView errorMessage;
    public final String errorMessageText;
    public final LinearLayout spinnerLinearLayout;
    public final Button buttonGO;
    public final Button supportButton;
    public final Button buyLicenseButton;
    public final Button skipEnablingApp;
    public final EditText editToken;


    public ShowTokenErrorRunnable(QCanterSplashScreenActivity.TokenInputDialog dialog, TextView textView, TextView errorMessage, String errorMessageText, LinearLayout spinnerLinearLayout, Button buttonGO, Button supportButton, Button buyLicenseButton, Button skipEnablingApp, EditText editToken) {
        this.dialog = dialog;
        this.textView = textView;
        this.errorMessage = errorMessage;
        this.errorMessageText = errorMessageText;
        this.spinnerLinearLayout = spinnerLinearLayout;
        this.buttonGO = buttonGO;
        this.supportButton = supportButton;
        this.buyLicenseButton = buyLicenseButton;
        this.skipEnablingApp = skipEnablingApp;
        this.editToken = editToken;
    }

    @Override
    public final void run() {
        // Only forwards the captured fields; the work is done in TokenInputDialog.
        this.dialog.showError(this.textView, this.errorMessage, this.errorMessageText, this.spinnerLinearLayout, this.buttonGO, this.supportButton, this.buyLicenseButton, this.skipEnablingApp, this.editToken);
    }
}
