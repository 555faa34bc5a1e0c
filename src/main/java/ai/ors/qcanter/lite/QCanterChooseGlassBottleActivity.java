/*
 * Lets the user pick a glass or a bottle view for a drink chosen earlier, then opens
 * QCanterActivity with the matching image. onCreate copies three drink flags from the launching
 * intent into fields. startQcanterActivity reads those flags when a view is tapped and forwards
 * them together with the mode and a drawable id. Back presses return to the producers screen.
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

public class QCanterChooseGlassBottleActivity extends AppCompatActivity {

    private boolean isWhiteRow;
    private boolean isLiquor;
    private boolean isSparkling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_glass_bottle);

        LicenseUtil.styleStatusBar(this, getWindow(), Objects.requireNonNull(getSupportActionBar()));

        getOnBackPressedDispatcher().addCallback(this,
                LicenseUtil.createNavigationCallback(this, this, QCanterByProducersActivity.class));

        if(!QCanterSplashScreenActivity.canSkipActivation) {
            LicenseUtil.checkOnlineTokenValidity(this,findViewById(R.id.imageViewBottle));
        }else {
            TrialModeManager.checkIfNeedToTriggerBuyAlertDialog(this);
        }

        // The launching intent must carry extras, because the bundle is used directly; a key that
        // is absent reads as false.
        Bundle extras = getIntent().getExtras();

        this.isWhiteRow = extras.getBoolean("isWhiteRow");
        this.isLiquor = extras.getBoolean("isLiquor");
        this.isSparkling = extras.getBoolean("isSparkling");
    }

    public void startQcanterActivity(View view) {
        // Only a view whose id is layoutBottle selects the bottle image; any other view gives the
        // glass image. Example: with isWhiteRow true, the other flags false, and layoutBottle
        // tapped, the result is white_wine_bottle.
        boolean isFullMode = (view.getId() == R.id.layoutBottle);

        Intent myIntent = new Intent(this, QCanterActivity.class);
        myIntent.putExtra("activityFrom", "QCanterChooseGlassBottleActivity");
        myIntent.putExtra("isFullMode", isFullMode);
        myIntent.putExtra("isWhiteRow", isWhiteRow);
        myIntent.putExtra("isLiquor", isLiquor);
        myIntent.putExtra("isSparkling", isSparkling);

        // Flags are tested in the order isLiquor, isWhiteRow, isSparkling, and the first true one
        // wins. With all three false, the red wine images are used.
        int idBack = (isLiquor) ?
                ((isFullMode) ? R.drawable.sprit_bottle : R.drawable.sprit_glass) :
                ((isWhiteRow) ?
                        ((isFullMode) ? R.drawable.white_wine_bottle : R.drawable.white_wine_glass) :
                        ((isSparkling) ? ((isFullMode) ? R.drawable.sparkling_bottle : R.drawable.sparkling_glass) :
                                ((isFullMode) ? R.drawable.red_wine_bottle : R.drawable.red_wine_glass))
                );

        myIntent.putExtra("backgroundImageId", idBack);

        // Turns off the window transition, so the switch to the next screen shows no animation.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(myIntent);
        finish();
    }
}
