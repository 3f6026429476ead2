package net.fennora.sytaren.config;

/**
 * GY 摩托版的参数，与 MotoParams 相同
 */
public class MotorGYParams extends MotoParams {
}
