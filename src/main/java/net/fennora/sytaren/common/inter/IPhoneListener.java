package net.fennora.sytaren.common.inter;

/**
 * Phone call states, for pages that react to calls.
 */
public interface IPhoneListener {
    void onPhoneRinging(String number);

    void onPhoneAnswer(String number);

    /**
     * No number is passed here; keep the one from ringing or answer if needed.
     */
    void onPhoneEnd();
}
