package net.fennora.sytaren.common.inter;

/**
 * Told when an app setting changed (key of SettingsDao, value 1 on / 0 off or the stored int).
 */
public interface ISettingChangeListener {
    /**
     * One callback serves every key, so implementations filter by key themselves.
     */
    void onSettingChangeListener(String key, int value);
}
