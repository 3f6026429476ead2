package net.fennora.sytaren.mirror.vm;

import android.content.Context;
import android.util.AttributeSet;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.view.IMirrorCard;

/**
 * A card of the twin space (VM) home. All such cards share one landscape flag, set from the grid
 * cell shape (a cell wider than high is landscape), which picks their layout.
 */
public abstract class IVmMirrorCard extends IMirrorCard {

    /**
     * Static, so one flag covers every card. Volatile, so a value set on one thread is seen by the
     * views drawn on another. Cards are landscape until setLand is first called.
     */
    private static volatile boolean land = true;

    public IVmMirrorCard(Context context) {
        super(context);
    }

    public IVmMirrorCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IVmMirrorCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static void setLand(boolean isLand) {
        land = isLand;
    }

    public static boolean isLand() {
        return land;
    }

    /**
     * A click on the card; subclasses open what the card stands for after this.
     */
    public void onClickBlock() {
        // Overrides should call this first so the click is still recorded.
        MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, getRecordedString());
    }
}
