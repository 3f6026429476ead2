/*
 * Holds one lazily created voice bridge for the whole process and passes every call on to an
 * implementation class loaded by reflection. The constructor builds that class name by appending
 * "Impl" to this class's full name, which gives net.fennora.sytaren.bridge.VoiceBridgeImpl, and
 * creates it with its no-argument constructor. If loading or creating it fails, the failure is
 * logged and mImpl stays null. Each method then checks mImpl before delegating, so with no
 * implementation the void calls do nothing and the queries return fixed fallbacks: an empty list,
 * a null map or false.
 */
package net.fennora.sytaren.bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fennora.sytaren.common.inter.SpeechChoiceActionListener;
import net.fennora.sytaren.common.inter.SpeechConstant;
import net.fennora.sytaren.utils.L;

public class VoiceBridge implements VoiceBridgeInterface {
    private static final String TAG = "VoiceBridge";
    /**
     * Delegate target; null when the Impl class could not be loaded, created or cast, and every
     * method below checks for that.
     */
    private VoiceBridgeInterface mImpl;
    /**
     * Single bridge returned by getImpl; it is only assigned inside the class lock.
     */
    private static VoiceBridgeInterface sInstance;

    private VoiceBridge() {
        // Reflection resolves the class name at run time, so this class compiles and runs whether
        // or not an Impl class is packaged with it.
        String pkgPath = String.format("%sImpl", getClass().getName());
        try {
            Class<?> implClass = Class.forName(pkgPath);
            // A missing class, a constructor that throws, or a class that does not implement
            // VoiceBridgeInterface (a ClassCastException) all end up in the catch below.
            mImpl = (VoiceBridgeInterface) implClass.newInstance();
        } catch (Exception e) {
            L.e(TAG, String.format("not support %s", pkgPath));
        }
    }

    /**
     * Double-checked locking: the unlocked test skips the lock once the instance exists, and the
     * second test stops two threads that both saw null from building two bridges. Loading is tried
     * once, so a failed load leaves a bridge that does nothing for the rest of the process.
     */
    public static VoiceBridgeInterface getImpl() {
        if (sInstance == null) {
            synchronized (VoiceBridge.class) {
                if (sInstance == null) {
                    sInstance = new VoiceBridge();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void imEndPlay() {
        if (mImpl != null) {
            mImpl.imEndPlay();
        }
    }

    @Override
    public void imSpeaking(String userId, byte[] data, int frequency, int channel) {
        if (mImpl != null) {
            mImpl.imSpeaking(userId, data, frequency, channel);
        }
    }

    @Override
    public void imStartPlay() {
        if (mImpl != null) {
            mImpl.imStartPlay();
        }
    }

    @Override
    public void imReleaseCache() {
        if (mImpl != null) {
            mImpl.imReleaseCache();
        }
    }

    @Override
    public void tts(int ttsType, String contents) {
        if (mImpl != null) {
            mImpl.tts(ttsType, contents);
        }
    }

    @Override
    public void tts(int ttsType, int res) {
        if (mImpl != null) {
            mImpl.tts(ttsType, res);
        }
    }

    @Override
    public void ttsDirection(int res) {
        if (mImpl != null) {
            mImpl.ttsDirection(res);
        }
    }

    @Override
    public void ttsDirection(String contents) {
        if (mImpl != null) {
            mImpl.ttsDirection(contents);
        }
    }

    @Override
    public void ttsDirection(int res, boolean keepOriginal) {
        if (mImpl != null) {
            mImpl.ttsDirection(res, keepOriginal);
        }
    }

    @Override
    public void ttsDirection(String contents, boolean keepOriginal) {
        if (mImpl != null) {
            mImpl.ttsDirection(contents, keepOriginal);
        }
    }

    @Override
    public List<SpeechChoiceActionListener> getChoiceListener() {
        if (mImpl != null) {
            return mImpl.getChoiceListener();
        }
        // A new empty list is returned on each call, so callers can iterate or modify it without a
        // null check.
        return new ArrayList<>();
    }

    @Override
    public Map<String, Boolean> getTopFollowOrNavMap() {
        if (mImpl != null) {
            return mImpl.getTopFollowOrNavMap();
        }
        // Unlike getChoiceListener, this fallback is null, so callers must check for null before
        // use.
        return null;
    }

    @Override
    public boolean isContainMap(boolean isContainSetting) {
        if (mImpl != null) {
            return mImpl.isContainMap(isContainSetting);
        }
        // Without an implementation every boolean query reports false, whatever the argument.
        return false;
    }

    @Override
    public boolean isSpeechAlive() {
        if (mImpl != null) {
            return mImpl.isSpeechAlive();
        }
        return false;
    }

    @Override
    public boolean supportThirdApp() {
        if (mImpl != null) {
            return mImpl.supportThirdApp();
        }
        return false;
    }

    @Override
    public void dismissSpeechDialog() {
        if (mImpl != null) {
            mImpl.dismissSpeechDialog();
        }
    }

    @Override
    public void showSpeechDialog(int type, int speechFrom, byte[] cacheByte) {
        if (mImpl != null) {
            mImpl.showSpeechDialog(type, speechFrom, cacheByte);
        }
    }

    @Override
    public void toSpeechSpecialMulSelectPage(String searchParams, List<SpeechConstant.ItemEntry> itemEntries, SpeechConstant.CustomItem customItem, int currentPage) {
        if (mImpl != null) {
            mImpl.toSpeechSpecialMulSelectPage(searchParams, itemEntries, customItem, currentPage);
        }
    }

    @Override
    public void unRegisterMulSpeechChoiceAction(SpeechChoiceActionListener listener) {
        if (mImpl != null) {
            mImpl.unRegisterMulSpeechChoiceAction(listener);
        }
    }

    @Override
    public void clearAllCallBackWaitSpeechFinish() {
        if (mImpl != null) {
            mImpl.clearAllCallBackWaitSpeechFinish();
        }
    }

    @Override
    public void registerSpeechChoiceAction(SpeechChoiceActionListener listener) {
        if (mImpl != null) {
            mImpl.registerSpeechChoiceAction(listener);
        }
    }

    @Override
    public void onBlueToothReConnect(boolean isSppConnection) {
        if (mImpl != null) {
            mImpl.onBlueToothReConnect(isSppConnection);
        }
    }
}
