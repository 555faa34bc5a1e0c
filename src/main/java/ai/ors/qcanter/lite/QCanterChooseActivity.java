/*
 * Offers eight drink cards, a glass and a bottle for each of red wine, white wine, spirit and
 * sparkling, and these cards open QCanterActivity directly. The instance stores itself in a static
 * field, which the list builder, the trial check and the search watcher then read. Cards appear in
 * the order of the add calls. Each text change rebuilds the list under the content view using the
 * current search text.
 */
package ai.ors.qcanter.lite;

import ai.ors.qcanter.lite.model.ChooseCard;
import ai.ors.qcanter.lite.support.CardListBuilder;
import ai.ors.qcanter.lite.support.LicenseUtil;
import ai.ors.qcanter.lite.support.TrialModeManager;
import ai.ors.whitenoise.lite.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class QCanterChooseActivity extends AppCompatActivity {

    /**
     * Holds the most recently created instance, since each onCreate overwrites it. The watcher
     * reads the field when it runs, not when it was created. The annotation only silences the lint
     * warning about keeping an Activity in a static field.
     */
    @SuppressLint("StaticFieldLeak")
    public static Activity currentActivity = null;
    List<ChooseCard> items = new ArrayList<ChooseCard>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose);

        LicenseUtil.styleStatusBar(this, getWindow(), Objects.requireNonNull(getSupportActionBar()));

        // Must be set before the first buildCardList call and the trial check below, because both
        // take this field rather than this.
        currentActivity = this;

        // Each call passes an R.id value, two drawables and a string resource, in that order. The
        // calls add glass before bottle, going through red, white, spirit, then sparkling.
        items.add(new ChooseCard(
                R.id.glassWineRed, R.drawable.middle_red_wine_glass, R.drawable.red_wine_glass, R.string.red_wine_glass, true
            )
        );

        items.add(new ChooseCard(
                R.id.bottleWineRed, R.drawable.middle_red_wine_bottle, R.drawable.red_wine_bottle, R.string.red_wine_bottle, true
            )
        );

        items.add(new ChooseCard(
                R.id.glassWineWhite, R.drawable.middle_white_wine_glass, R.drawable.white_wine_glass, R.string.white_wine_glass, true
            )
        );

        items.add(new ChooseCard(
                R.id.bottleWineWhite, R.drawable.middle_white_wine_bottle, R.drawable.white_wine_bottle, R.string.white_wine_bottle, true
            )
        );

        items.add(new ChooseCard(
                R.id.glassLiquor, R.drawable.middle_spirit_glass, R.drawable.sprit_glass, R.string.spirit_glass, true
            )
        );

        items.add(new ChooseCard(
                R.id.bottleLiquor, R.drawable.middle_sprit_bottle, R.drawable.sprit_bottle, R.string.spirit_bottle, true
            )
        );

        items.add(new ChooseCard(
                R.id.glassSparkling, R.drawable.middle_sparkling_glass, R.drawable.sparkling_glass, R.string.sparkling_glass, true
            )
        );

        items.add(new ChooseCard(
                R.id.bottleSparkling, R.drawable.middle_sparkling_bottle, R.drawable.sparkling_bottle, R.string.sparkling_bottle, true
            )
        );

        EditText txtSearch = findViewById(R.id.txtSearch);

        CardListBuilder.buildCardList(
                currentActivity, QCanterActivity.class, findViewById(R.id.fullscreen_content_simple), items, ""
        );

        if(!QCanterSplashScreenActivity.canSkipActivation) {
            LicenseUtil.checkOnlineTokenValidity(this,findViewById(R.id.bottleLiquor));
        }else {
            TrialModeManager.checkIfNeedToTriggerBuyAlertDialog(currentActivity);
        }

        getOnBackPressedDispatcher().addCallback(this,
                LicenseUtil.createNavigationCallback(this, this, QCanterMenuActivity.class));

        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The content view is looked up again on every change. findViewById here resolves
                // to the enclosing activity, not to the watcher.
                CardListBuilder.buildCardList(currentActivity, QCanterActivity.class, findViewById(R.id.fullscreen_content_simple), items, txtSearch.getText().toString());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

    }
}
