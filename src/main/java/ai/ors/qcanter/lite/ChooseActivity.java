/*
 * Presents the choice screen; tapping a choice opens SimplifiedVideoActivity with two flags
 * derived from the tapped view's id, then finishes this activity so it leaves the back stack.
 */
package ai.ors.qcanter.lite;

import ai.ors.qcanter.lite.util.CommonClass;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class ChooseActivity extends AppCompatActivity {
    CommonClass commonClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose);
        CommonClass.customizeStatusBar(this, this.getWindow(), this.getSupportActionBar());
    }

    public void onMoveToSimplifiedActivity(View view) {
        Intent intent = new Intent(this, SimplifiedVideoActivity.class);
        // Example: bottleWhite sets both flags true, glassWhite sets only isWhiteRow, and any
        // other id sets both false.
        intent.putExtra("isFullMode", view.getId() == R.id.bottleButton || view.getId() == R.id.bottleWhite);
        intent.putExtra("isWhiteRow", view.getId() == R.id.glassWhite || view.getId() == R.id.bottleWhite);
        startActivity(intent);
        this.finish();
    }
}
