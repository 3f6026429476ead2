/*
 * Keeps the state of the RV peer link on top of PXCBasePair: it registers five receive-command
 * handlers with the shared callback, tracks mirroring on or off with the mirror size, and stores a
 * version and control type that callers set. Mirror size should be stored through setMirrorSize
 * before setMirrorState(true), because the on-callback reports whatever size is held at that
 * moment. Connect and disconnect go to the base class first and are then reported through
 * onPxcForRvConnectChanged.
 */
package net.fennora.sytaren.sdk_communication;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import net.fennora.sytaren.sdk_communication.R2A.ECP_R2A_AUTH_HUID;
import net.fennora.sytaren.sdk_communication.R2A.ECP_R2A_MIRROR_START;
import net.fennora.sytaren.sdk_communication.R2A.ECP_R2A_MIRROR_STOP;
import net.fennora.sytaren.sdk_communication.R2A.ECP_R2A_RVINFO;
import net.fennora.sytaren.sdk_communication.R2A.ECP_R2A_SCREEN_TOUCH;

public class PXCForRV extends PXCBasePair {
    public static final String TAG = PXCForRV.class.getSimpleName();
    /**
     * Stays -1 until setControlType is called; this class only hands it back through
     * getControlType.
     */
    private int mRV_ControlType = -1;
    private int mRV_Version;
    private boolean mMirroring;
    private boolean mStartImageCover;
    private int mMirrorWidth;
    private int mMirrorHeight;
    
    public PXCForRV(Context context, IPxcCallback pxcCallback) {
        super(context, TAG, pxcCallback);
        
        // Each handler gets the same callback that the base class receives.
        registerReceiveCommand(new ECP_R2A_AUTH_HUID(pxcCallback));
        registerReceiveCommand(new ECP_R2A_MIRROR_START(pxcCallback));
        registerReceiveCommand(new ECP_R2A_MIRROR_STOP(pxcCallback));
        registerReceiveCommand(new ECP_R2A_RVINFO(pxcCallback));
        registerReceiveCommand(new ECP_R2A_SCREEN_TOUCH(pxcCallback));
    }
    
    public boolean isMirroring() {
        // True only while the flag is set and the base link reports itself connecting, so a flag
        // left set after the link drops reads as false.
        return mMirroring && isConnecting();
    }
    
    public boolean isStartImageCover() {
        return mStartImageCover;
    }
    
    
    @Override
    public void release() {
        // The base release runs first; setMirrorState(false) then fires onRVSetMirrorStateOff only
        // if mirroring was on, and clears the flag either way.
        super.release();
        setMirrorState(false);
    }
    
    public int getMirrorWidth() {
        return mMirrorWidth;
    }
    
    public int getMirrorHeight() {
        return mMirrorHeight;
    }
    
    /**
     * setMirrorState(true) reports the size stored here, so it has to be set first; otherwise the
     * first start reports 0 x 0.
     */
    void setMirrorSize(int w, int h) {
        this.mMirrorWidth = w;
        this.mMirrorHeight = h;
    }
    
    /**
     * Turning on notifies on every call, even when already on; turning off notifies only on a
     * change from true to false, so repeated off calls stay silent.
     */
    public void setMirrorState(boolean on) {
        boolean oldMirroring = this.mMirroring;
        if (on) {
            this.mMirroring = on;
            mPxcCallback.onRVSetMirrorStateOn(mMirrorWidth, mMirrorHeight);
        } else if (oldMirroring && !on) {
            mPxcCallback.onRVSetMirrorStateOff();
        }
        this.mMirroring = on;
    }
    
    @Override
    public String dump() {
        // The second path is tried only when the first is absent; if neither exists a
        // not-installed line is written instead.
        File file = new File("/data/local/tmp/rv.cfg");
        StringBuilder builder = new StringBuilder();
        builder.append("RV:").append(super.dump());
        builder.append("\nMirroring:").append(isMirroring());
        builder.append("\n");
    
        
        if (!file.exists()) {
            file = new File("/data/local/tmp/rv_new/rv.cfg");
        }
        
        if (!file.exists()) {
            builder.append("RV4X not install!\n");
        } else {
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                try {
                    
                    String thisLine;
                    // Copies lines up to and including the first one that contains RV_VERSION; a
                    // read error keeps the lines already appended.
                    while ((thisLine = br.readLine()) != null) {
                        builder.append(thisLine).append('\n');
                        if (thisLine.contains("RV_VERSION"))
                            break;
                    }
                } finally {
                    br.close();
                }
            } catch (IOException ignore) {
            }
        }
        
        return builder.toString();
    }
    
    @Override
    public void onConnect() {
        // Base handling runs before the RV connect notice, and onDisconnect keeps the same order.
        super.onConnect();
        mPxcCallback.onPxcForRvConnectChanged(true);
    }
    
    @Override
    public void onDisconnect() {
        super.onDisconnect();
        mPxcCallback.onPxcForRvConnectChanged(false);
    }
    
    @Override
    public String toString() {
        return TAG;
    }
    
    public void setVersion(int version) {
        this.mRV_Version = version;
    }
    
    public int getVersion() {
        return mRV_Version;
    }
    
    public void setControlType(int controlType) {
        this.mRV_ControlType = controlType;
    }
    
    public int getControlType() {
        return mRV_ControlType;
    }
}
