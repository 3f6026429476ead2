package net.fennora.sytaren.view.model;

/**
 * Paid functions, by the function code the server knows them under.
 */
public enum EcChargeFunctionEnum {
    /**
     * value is the code the server matches. Keep it unchanged if the constant is renamed.
     */
    MIDETO_MAP("mideto_map");

    public final String value;

    EcChargeFunctionEnum(String value) {
        this.value = value;
    }
}
