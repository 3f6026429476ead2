/*
 * Singleton that exposes a native library through thin Java wrappers. The static block loads the
 * library when the class is first initialized, so the native methods are bound before any wrapper
 * runs.
 */
package com.fennora.epsdk;

public class EPSDK {
    private final static String TAG = "epsdk";
    private static final EPSDK ourInstance = new EPSDK();
    static {
        // Both branches load the same library name, so debug and release builds behave alike here.
        if(BuildConfig.DEBUG){
            System.loadLibrary("EPSDK");
        }else {
            java.lang.System.loadLibrary("EPSDK");
        }
    }
    public static EPSDK getInstance() {
        return ourInstance;
    }
    private EPSDK() {}

    public int initialize(){
       return native_initialize();
    }
    
    public int destory(){
       return native_destroy();
    }
    
    /**
     * Passes the buffer and length straight to native code and returns its integer result
     * unchanged.
     */
    public int parseMInstBaseInfo(byte[] buf, int len){
        return native_parseMInstBaseInfo(buf, len);
    }
    
    
    
    private native int native_parseMInstBaseInfo(byte[] buf, int len);
    private native int native_initialize();
    private native int native_destroy();
}
