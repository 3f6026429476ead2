package net.fennora.sytaren.config;

/**
 * 福特版的参数，与 StandardParams 相同
 */
public class FordpassParams extends StandardParams {
}
