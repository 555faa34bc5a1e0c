/*
 * Shows a searchable card list of producers, here a single card, whose cards open
 * QCanterChooseGlassBottleActivity. On creation it styles the status bar, sends back presses to
 * the menu screen, and runs either the online token check or the trial check, depending on a
 * static flag set on the splash screen. The list is built once with an empty query, then built
 * again from the current search text on every text change.
 */
package ai.ors.qcanter.lite;

import ai.ors.qcanter.lite.model.ChooseCard;
import ai.ors.qcanter.lite.support.CardListBuilder;
import ai.ors.qcanter.lite.support.LicenseUtil;
import ai.ors.qcanter.lite.support.TrialModeManager;
import ai.ors.whitenoise.lite.R;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class QCanterByProducersActivity extends AppCompatActivity {

    /**
     * Card data used by the first build and by every rebuild from the search watcher; in the shown
     * code it is filled only once, in onCreate.
     */
    List<ChooseCard> items = new ArrayList<ChooseCard>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_by_producer);

        LicenseUtil.styleStatusBar(this, getWindow(), Objects.requireNonNull(getSupportActionBar()));

        getOnBackPressedDispatcher().addCallback(this,
                LicenseUtil.createNavigationCallback(this, this, QCanterMenuActivity.class));

        LinearLayout contentLayout = findViewById(R.id.fullscreen_content_by_producers);

        if(!QCanterSplashScreenActivity.canSkipActivation) {
            LicenseUtil.checkOnlineTokenValidity(this,contentLayout);
        }else {
            TrialModeManager.checkIfNeedToTriggerBuyAlertDialog(this);
        }

        items.add(
                new ChooseCard(
                        R.id.kirschwasser, R.drawable.middle_kirschwasser,
                        R.drawable.kirschwasser, R.string.kirschwasser, true
                )
        );

        // Inside the anonymous TextWatcher, this refers to the watcher, so the activity is
        // captured here for the rebuild call.
        Activity activity = this;
        EditText txtSearch = findViewById(R.id.txtSearchByProducers);

        CardListBuilder.buildCardList(this, QCanterChooseGlassBottleActivity.class, contentLayout, items, "");

        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                CardListBuilder.buildCardList(activity, QCanterChooseGlassBottleActivity.class, contentLayout, items, txtSearch.getText().toString());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

    }

}
