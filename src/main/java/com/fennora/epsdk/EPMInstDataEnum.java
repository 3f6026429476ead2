package com.fennora.epsdk;

/**
 * Keys of the instrument (MCU) values that the native EPSDK parser extracts from the MCU data
 * (EPSDK.parseMInstBaseInfo). The keys are defined by the native parser, which this build does not
 * contain.
 */
public enum EPMInstDataEnum {
}
