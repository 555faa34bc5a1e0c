/*
 * Fills a vertical container with card views built in code from ChooseCard entries, optionally
 * filtered by a text search, and wires each enabled card to open a target activity. buildCardList
 * clears the container, builds each card as an image, a centred label and a corner badge, then
 * decides clickability from the static trial flag on QCanterSplashScreenActivity. A clicked card
 * launches the target with extras derived from the card's view ID and finishes the current
 * activity. The ID set on each card is therefore what drives the next screen.
 */
package ai.ors.qcanter.lite.support;

import ai.ors.qcanter.lite.QCanterSplashScreenActivity;
import ai.ors.qcanter.lite.model.ChooseCard;
import ai.ors.whitenoise.lite.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Objects;

public class CardListBuilder {
    
    /**
     * Build the list of choice cards, keeping only those whose text contains stringInLike.
     * Returns true when a non-empty filter matched no card.
     */
    public static boolean buildCardList(Activity activity, Class to, LinearLayout fullScreenLinearLayout,
                                        List<ChooseCard> cards, String stringInLike) {
        // Read once per build, so a later change to canSkipActivation shows only after the list is
        // rebuilt. When it is true, only the glassWineRed card is clickable.
        boolean isTrialMode = QCanterSplashScreenActivity.canSkipActivation;
        // Clearing first makes repeated calls replace the list rather than append to it.
        fullScreenLinearLayout.removeAllViews();
        Context context = fullScreenLinearLayout.getContext();
        // Pixel size used both as the card height and as the image width, so the image sits as a
        // roughly 250x250 square beside the label.
        int cardSize = 250;
        // Counts cards that pass the filter and feeds the return value.
        int cardAdded = 0;
        
        for (int i = 0; i < cards.size(); i++) {
            ChooseCard element = cards.get(i);
            
            // An empty filter keeps every card. Otherwise the lowercased resolved text must
            // contain the lowercased filter, which makes the match case-insensitive: filter "Red"
            // keeps a card whose text resolves to "red wine".
            if (!stringInLike.equals("")) {
                String resolvedName = resolveStringByName(activity,
                        Integer.toString(element.getStringId()));
                if (!Objects.requireNonNull(resolvedName).contains(stringInLike.toLowerCase())) {
                    continue;
                }
            }
            
            cardAdded++;
            
            // Create card view
            androidx.cardview.widget.CardView cardView = new androidx.cardview.widget.CardView(context);
            // The click listener reads this ID to set the intent extras, and the trial check
            // compares it to glassWineRed. It must therefore be the card's own resource ID.
            cardView.setId(element.getId());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, cardSize);
            layoutParams.bottomMargin = 40;
            cardView.setLayoutParams(layoutParams);
            cardView.setBackgroundColor(activity.getColor(R.color.translucent_red));
            
            // Create horizontal layout
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            linearLayout.setHorizontalGravity(Gravity.NO_GRAVITY);
            
            // Create card image
            ImageView imageView = new ImageView(context);
            imageView.setBackgroundColor(activity.getColor(R.color.black));
            imageView.setImageResource(element.getCardDrawable());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(
                    cardSize, LinearLayout.LayoutParams.MATCH_PARENT));
            
            // Create text view
            TextView textView = new TextView(context);
            // The int overload treats the value as a string resource ID, so stringId must name a
            // string resource.
            textView.setText(element.getStringId());
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textView.setGravity(Gravity.CENTER);
            textView.setTypeface(context.getResources().getFont(R.font.lato_regular));
            LinearLayout.LayoutParams textViewLinearLayout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            textView.setLayoutParams(textViewLinearLayout);
            textView.setTextColor(activity.getColor(R.color.white));
            textView.setTextSize(20);
            
            // Create corner image
            ImageView coloredCorner = new ImageView(context);
            coloredCorner.setImageResource(R.drawable.red_corner);
            coloredCorner.setLayoutParams(new LinearLayout.LayoutParams(70, 70));
            
            // Build layout structure
            linearLayout.addView(imageView);
            linearLayout.addView(textView);
            
            // Second full-size layer stacked over the image-and-label row inside the
            // RelativeLayout. Its END|TOP gravity pins the 70x70 badge to the top-right corner.
            LinearLayout linearLayoutCorner = new LinearLayout(context);
            linearLayoutCorner.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            linearLayoutCorner.setHorizontalGravity(Gravity.NO_GRAVITY);
            linearLayoutCorner.setGravity(Gravity.END | Gravity.TOP);
            linearLayoutCorner.addView(coloredCorner);
            
            RelativeLayout relativeLayout = new RelativeLayout(context);
            relativeLayout.addView(linearLayout);
            relativeLayout.addView(linearLayoutCorner);
            cardView.addView(relativeLayout);
            
            // Enable/disable card based on trial mode and settings
            if ((isTrialMode && element.getId() == R.id.glassWineRed) ||
                    (!isTrialMode && element.isClickEnabled())) {
                // A background ID of -1 means none was given, so the card drawable is passed as
                // the background instead: card 7 with background -1 sends 7.
                cardView.setOnClickListener(createCardClickListener(activity, context, to, 
                        element.getBackgroundDrawable() == -1 ? 
                        element.getCardDrawable() : element.getBackgroundDrawable()));
            } else {
                cardView.setAlpha(0.4f);
            }
            
            // In trial mode every card except glassWineRed is dimmed, whatever its click flag.
            if (isTrialMode && element.getId() != R.id.glassWineRed) {
                cardView.setAlpha(0.4f);
            }
            
            fullScreenLinearLayout.addView(cardView);
        }
        
        // A filter "xyz" that matches none of 5 cards gives true. An empty filter gives false,
        // even for an empty card list.
        return cardAdded == 0 && !stringInLike.equals("");
    }
    
    /**
     * Create click listener for card view
     */
    private static View.OnClickListener createCardClickListener(final Activity activity, 
                                                                  final Context from,
                                                                  final Class to,
                                                                  final Integer idBackgroundImage) {
        // Flags are computed from the clicked view's ID at click time: bottleWineWhite gives
        // isFullMode and isWhiteRow true, and isLiquor and isSparkling false. The current activity
        // is finished after the target starts, so it is removed from the back stack.
        return view -> {
            Intent intent = new Intent(from, to);
            // Sends the same fixed caller name whatever activity built the list.
            intent.putExtra("activityFrom", "QCanterChooseActivity");
            intent.putExtra("isFullMode", (view.getId() == R.id.bottleWineWhite) || 
                    (view.getId() == R.id.bottleWineRed) || (view.getId() == R.id.bottleLiquor) ||
                    (view.getId() == R.id.bottleSparkling));
            intent.putExtra("isWhiteRow", (view.getId() == R.id.glassWineWhite) || 
                    (view.getId() == R.id.bottleWineWhite));
            intent.putExtra("isLiquor", (view.getId() == R.id.bottleLiquor) || 
                    (view.getId() == R.id.glassLiquor) || (view.getId() == R.id.kirschwasser));
            intent.putExtra("isSparkling", (view.getId() == R.id.bottleSparkling) || 
                    (view.getId() == R.id.glassSparkling));
            intent.putExtra("backgroundImageId", idBackgroundImage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivity(intent);
            activity.finish();
        };
    }
    
    /**
     * Resolve a string resource by name and lowercase it; null if it cannot be resolved
     */
    private static String resolveStringByName(Activity activity, String name) {
        // Looks the name up as a string resource in the app package and lowercases the text. Any
        // failure returns null, including an unknown name, where the lookup yields ID 0 and
        // getString throws.
        String output;
        try {
            int resId = activity.getResources().getIdentifier(
                    name, "string", activity.getPackageName());
            output = activity.getResources().getString(resId).toLowerCase();
        } catch (Exception ex) {
            return null;
        }
        return output;
    }
}
