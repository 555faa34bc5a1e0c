/*
 * Main menu that opens the choose, producers, info and support screens, each from its own view
 * handler. Every handler starts its target and finishes this activity, so the menu does not stay
 * underneath. The choose, producers and info screens send their back presses here. Creation runs
 * the online token check or the trial check, as the other screens do, and back leads to the splash
 * screen.
 */
package ai.ors.qcanter.lite;

import ai.ors.qcanter.lite.support.LicenseUtil;
import ai.ors.qcanter.lite.support.TrialModeManager;
import ai.ors.whitenoise.lite.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public class QCanterMenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        LicenseUtil.styleStatusBar(this, getWindow(), Objects.requireNonNull(getSupportActionBar()));

        getOnBackPressedDispatcher().addCallback(this,
                LicenseUtil.createNavigationCallback(this, this, QCanterSplashScreenActivity.class));

        if(!QCanterSplashScreenActivity.canSkipActivation) {
            LicenseUtil.checkOnlineTokenValidity(this,findViewById(R.id.firstSection));
        }else {
            TrialModeManager.checkIfNeedToTriggerBuyAlertDialog(this);
        }

    }

    /**
     * The tapped view is taken only to fit the click-handler signature and is not used.
     */
    public void navigateToChoose(View view) {
        Intent myIntent = new Intent(this, QCanterChooseActivity.class);
        startActivity(myIntent);
        finish();
    }

    public void navigateToByProducers(View view) {
        Intent myIntent = new Intent(this, QCanterByProducersActivity.class);
        startActivity(myIntent);
        finish();
    }

    public void navigateToInfo(View view) {
        Intent myIntent = new Intent(this, QCanterInfoActivity.class);
        startActivity(myIntent);
        finish();
    }

    public void navigateToSupport(View view) {
        Intent myIntent = new Intent(this, QCanterSupportActivity.class);
        // Tells the support screen which activity launched it.
        myIntent.putExtra("activity", "QCanterMenuActivity");
        startActivity(myIntent);
        finish();
    }
}
