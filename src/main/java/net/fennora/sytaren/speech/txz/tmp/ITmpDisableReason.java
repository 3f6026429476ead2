package net.fennora.sytaren.speech.txz.tmp;

/**
 * Why a media source cannot do an action now: disabled, whether the dialog should end, and what
 * to say.
 */
public class ITmpDisableReason {
    /**
     * Fixed once built. exit tells whether the dialog should end after the reason is said.
     */
    private final boolean disable;
    private final boolean exit;
    private final String reason;

    public ITmpDisableReason(boolean disable, boolean exit, String reason) {
        this.disable = disable;
        this.exit = exit;
        this.reason = reason;
    }

    public boolean isDisable() { return disable; }
    public boolean isExit() { return exit; }
    public String getReason() { return reason; }
}
