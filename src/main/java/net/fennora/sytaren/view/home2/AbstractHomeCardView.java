package net.fennora.sytaren.view.home2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;

import net.fennora.sytaren.common.home.IHomeView;

/**
 * Base of the cards of the phone list home. A card is its own item view; in edit mode it wobbles,
 * and the clicks that a card has no button for do nothing.
 */
public abstract class AbstractHomeCardView extends FrameLayout implements IHomeView {

    public AbstractHomeCardView(Context context) {
        // Every constructor chains to the three-argument one, with null attrs and style 0 as
        // defaults.
        this(context, null);
    }

    public AbstractHomeCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractHomeCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public View getItemView() {
        return this;
    }

    @Override
    public View getTopView() {
        return this;
    }

    @Override
    public void topClick() {
    }

    /**
     * Cards without bottom buttons keep these no-ops.
     */
    public void bottomLeftClick() {
    }

    public void bottomRightClick() {
    }

    @Override
    public void enterEditStatus() {
    }

    @Override
    public void cancelEditStatus() {
    }

    @Override
    public boolean isSupportEdit() {
        // Cards take part in edit mode unless they override this.
        return true;
    }

    /**
     * A small endless wobble of the view, as home icons do while they can be moved.
     */
    @Override
    public void executeShakeAnimation(View view) {
        // Rotates between -1.5° and +1.5° about the view's centre (0.5 of its own width and
        // height).
        RotateAnimation animation = new RotateAnimation(-1.5f, 1.5f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // 120 ms each way. With REVERSE, one full swing there and back takes 240 ms.
        animation.setDuration(120);
        // INFINITE: it stops only when the view's animation is cleared or replaced.
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }

    @Override
    public void resetDefaultStatus() {
    }
}
