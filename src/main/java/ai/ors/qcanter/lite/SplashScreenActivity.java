/*
 * Shows the splash layout with the shared status bar styling; navigateToChooseView opens
 * ChooseActivity and finishes this activity, so pressing back from the choice screen does not
 * return to the splash.
 */
package ai.ors.qcanter.lite;

import ai.ors.qcanter.lite.util.CommonClass;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class SplashScreenActivity extends AppCompatActivity {
    CommonClass commonClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        CommonClass.customizeStatusBar(this, this.getWindow(), this.getSupportActionBar());
    }

    public void navigateToChooseView(View view) {
        Intent intent = new Intent(this, ChooseActivity.class);
        startActivity(intent);
        this.finish();
    }
}
