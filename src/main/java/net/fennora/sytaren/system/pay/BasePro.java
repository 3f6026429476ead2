package net.fennora.sytaren.system.pay;

import net.fennora.sytaren.system.pay.inter.TrialFreeInterface;

/**
 * A paid function: whether it may be used, and what its trial and purchase dialogs do.
 */
public abstract class BasePro implements TrialFreeInterface.OnTrialFreeActionListener {
    /**
     * Length of the free trial in days, as the trial dialogs tell it.
     */
    public static final int TOTAL_DAYS = 7;

    /**
     * Whether the connected car is a free-version channel (paid functions apply there); refreshed
     * on every connection.
     */
    protected static boolean isFreeChannel = false;

    /**
     * Implemented per paid function. isFreeChannel is static, so one refresh applies to every
     * subclass and instance.
     */
    public abstract boolean supportUse(int type, boolean checkConnect);

    public abstract void onInterruptPro();

    public abstract void dismissDialog();
}
