package net.fennora.sytaren.common.inter;

import android.content.Context;

import net.fennora.sytaren.common.view.CoverStateView;

/**
 * The cover page that edits a phone text field from the car.
 */
public abstract class CoverInputView extends CoverStateView {

    /**
     * This class has only a Context constructor, so subclasses cannot be inflated from XML unless
     * they add one that takes an AttributeSet.
     */
    public CoverInputView(Context context) {
        super(context);
    }

    /**
     * View id of the edited phone field, -1 when none.
     */
    public abstract int getInputId();

    public abstract String getInputContent();

    public abstract void clearInputContent();

    public abstract void setShadeState(boolean isShow);
}
