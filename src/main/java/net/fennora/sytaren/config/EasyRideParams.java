package net.fennora.sytaren.config;

/**
 * EasyRide 摩托版的参数，与 MotoParams 相同
 */
public class EasyRideParams extends MotoParams {
}
