/*
 * Read-only holder for one selectable card: its view ID, card and background drawable resource
 * IDs, label string resource ID, and whether it may be clicked outside trial mode. A background ID
 * of -1 tells CardListBuilder to reuse the card drawable.
 */
package ai.ors.qcanter.lite.model;

public class ChooseCard {
    private int id;
    private int cardDrawable;
    private int backgroundDrawable;
    private int stringId;
    private boolean clickEnabled;

    public ChooseCard(int id, int drawableCard, int drawableBackground, int string, boolean enableClick) {
        this.id = id;
        this.cardDrawable = drawableCard;
        this.backgroundDrawable = drawableBackground;
        this.stringId=string;
        this.clickEnabled=enableClick;
    }

    public int getId() {
        return this.id;
    }

    public int getCardDrawable() {
        return this.cardDrawable;
    }

    public int getBackgroundDrawable(){
        return this.backgroundDrawable;
    }

    public int getStringId() {
        return this.stringId;
    }

    public boolean isClickEnabled() {
        return this.clickEnabled;
    }
}
