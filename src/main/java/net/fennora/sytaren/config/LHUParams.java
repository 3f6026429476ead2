package net.fennora.sytaren.config;

/**
 * LHU 版的参数，与 StandardParams 相同
 */
public class LHUParams extends StandardParams {
}
