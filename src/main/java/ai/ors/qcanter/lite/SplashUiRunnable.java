/*
 * A Runnable that captures a status text, an input field, a container, a button and an activity at
 * construction. When run, it passes them unchanged to
 * QCanterSplashScreenActivity.resetTokenDialogAfterDelay, so that static call can be handed to
 * anything that accepts a Runnable.
 */
package ai.ors.qcanter.lite;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public final class SplashUiRunnable implements Runnable {
    public final TextView statusText;
    public final EditText inputField;
    public final LinearLayout container;
    public final Button button;
    public final FragmentActivity activity;


    public SplashUiRunnable(TextView statusText, EditText inputField, LinearLayout container, Button button, FragmentActivity activity) {
        this.statusText = statusText;
        this.inputField = inputField;
        this.container = container;
        this.button = button;
        this.activity = activity;
    }

    @Override
    public final void run() {
        QCanterSplashScreenActivity.resetTokenDialogAfterDelay(this.statusText, this.inputField,this. container, this.button, this.activity);
    }
}
