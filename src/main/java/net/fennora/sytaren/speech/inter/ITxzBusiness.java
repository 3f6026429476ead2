package net.fennora.sytaren.speech.inter;

/**
 * A voice business the TXZ platform loads when it starts (see TxzVoiceManager.loadBusinesses).
 */
public interface ITxzBusiness extends ITxzController {
    void setComponent();

    /**
     * Empty by default. A business overrides it to react to the car's page type.
     */
    default void receiveCarPage(int pageType) {
    }
}
