package net.fennora.sytaren.system.layer;

import net.fennora.sytaren.common.base.mirror.BaseLayer;

/**
 * Base of the settings pages on the car screen; the split-screen navigation bar marks every layer
 * of this type as the settings page (local type 15).
 */
public abstract class SettingBaseLayer extends BaseLayer {
}
