package net.fennora.sytaren.common.base.mirror;

/**
 * Base of the phone (call) layers; the car roots and JsbManager recognise a phone layer on top.
 */
public abstract class PhoneBaseLayer extends BaseLayer {
}
