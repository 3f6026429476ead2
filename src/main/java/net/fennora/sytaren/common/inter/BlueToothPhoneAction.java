package net.fennora.sytaren.common.inter;

/**
 * Phone-call actions through the car Bluetooth (BlueToothPhoneTools).
 */
public interface BlueToothPhoneAction {
}
