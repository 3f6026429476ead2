package net.fennora.sytaren.config;

/**
 * 中性版的参数，与 StandardParams 相同
 */
public class NeutralParams extends StandardParams {
}
