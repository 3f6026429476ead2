/*
 * Acts as a single shared entry point for voice recording, and forwards each recording call to the
 * shared Recorder returned by Recorder.getRecorder(). startRecorder checks the car connection
 * state and a saved speech-engine setting before it starts local capture. Static helpers read the
 * PCM payload of a WAV asset after they check its header. Other static helpers use system intents
 * to ask the user to turn Bluetooth on or to make the device discoverable.
 */
package net.fennora.sytaren.common.voice.record;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.RecordCallBack;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.bluetoothpair.BluetoothAutoLinkHelper;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.BluetoothUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class RecordManager {

    /**
     * Holds the shared manager, which getManager creates on its first call.
     */
    private static RecordManager instance;

    private RecordManager() {

    }

    /**
     * The callback must be non-null, because toString is called on it after it has been added.
     * This method and removeCallBack are synchronized on the manager, so adding and removing
     * callbacks from different threads is serialized here.
     */
    public synchronized void addCallBack(RecordCallBack callBack) {
        Recorder.getRecorder().addCallBack(callBack);
        L.i(TAG, "--------addCallBack---------" + callBack.toString());
    }

    public void addMVMCallBack(RecordCallBack callBack) {
        Recorder.getRecorder().addMVMCallBack(callBack);
    }

    /**
     * Stops the shared Recorder only when getRecorder returns an instance.
     */
    public void destroy() {
        if (Recorder.getRecorder() != null) {
            Recorder.getRecorder().stopRecorder();
        }
    }

    public boolean isIMRecording() {
        return Recorder.getRecorder().isIMRecording();
    }

    public synchronized void removeCallBack(RecordCallBack callBack) {
        Recorder.getRecorder().removeCallBack(callBack);
    }

    public void setIMCallBack(RecordCallBack callBack) {
        Recorder.getRecorder().setIMCallBack(callBack);
    }

    public void setMVMStatus(boolean status) {
        Recorder.getRecorder().setMVMStatus(status);
    }

    /**
     * Neither context nor isUmetrip is read. The recorder always starts with the fixed argument
     * 16000.
     */
    public void startIMRecorder(Context context, boolean isUmetrip) {
        Recorder.getRecorder().startIMRecorder(16000);
    }

    private static final String TAG = "RecordManager";

    /**
     * Local capture is skipped when the car reports mic support. It is also skipped when a DA
     * product is connecting and the saved engine type is 1. Otherwise the recorder is started, and
     * it is started again if the car is connecting or projection data is arriving.
     */
    public void startRecorder(Context c) {
        PXCForCar pxcForCar = PXCService.getInstance(c).getPXCForCar();
        if (pxcForCar.isSupportMic()) {
            L.d(TAG, "skip start local record by use car mic");
        } else {
            L.i(TAG, "-----startRecorder------");
            // An unset preference gives -1, so a missing value never matches engine type 1.
            int type = SpUtil.getInt(c, "KEY_SPEECH_ENGINE", -1);
            if (pxcForCar.isDAProduct() && pxcForCar.isConnecting() && type == 1) {
                L.d(TAG, "skip start local record by use txz");
            } else {
                // This call runs whenever the branch is reached, before the connection check
                // below.
                Recorder.getRecorder().startRecorder();
                if (pxcForCar.isConnecting() || MediaProjectService.isDataReceiving()) {
                    L.i(TAG, "-----startRecorder------");
                    Recorder.getRecorder().startRecorder();
                } else {
                    L.d(TAG, "skip start record by not connecting");
                }
            }
        }
    }

    public void stopIMRecorder(Context context) {
        L.i(TAG, "-----stopIMRecorder------");
        Recorder.getRecorder().stopIMRecorder();
    }

    /**
     * When isCarSupport is true, nothing is stopped. fun is only passed to the log call.
     */
    public void stopRecorder(boolean isCarSupport, String fun) {
        L.i(TAG, "-----stopRecorder------" + fun);
        if (!isCarSupport) {
            Recorder.getRecorder().stopRecorder();
        }
    }

    /**
     * Parses the standard 44-byte WAV header: RIFF, WAVE, a 16-byte fmt chunk, then the data
     * chunk. It returns only the data bytes. Any failure, including a missing asset or a bad
     * header, is caught and returns null. openFd works only for assets that are stored
     * uncompressed in the package.
     */
    public static byte[] getWavByte(Context context, String path) {
        try {
            AssetFileDescriptor decompressdescriptor = context.getAssets().openFd(path);
            InputStream content = decompressdescriptor.createInputStream();
            expectTag(content, "RIFF");
            // RIFF chunk size minus the header bytes that follow it, i.e. the expected data size
            final int dataSizeWIthoutRiff = readLittleEndianInt(content) - (4 + 8 + 16 + 8);
            expectTag(content, "WAVE");
            expectTag(content, "fmt ");

            int Subchunk1Size = readLittleEndianInt(content);
            // Each 16-bit field is assembled from two bytes, low byte first.
            short AudioFormat = (short) (content.read() | content.read() << 8);
            short NumChannels = (short) (content.read() | content.read() << 8);
            int SampleRate = readLittleEndianInt(content);
            int ByteRate = readLittleEndianInt(content);
            short BlockAlign = (short) (content.read() | content.read() << 8);
            short BitsPerSample = (short) (content.read() | content.read() << 8);
            L.d("RecordManager", "wav format:format:" + AudioFormat + ",channel:" + NumChannels
                    + ",SampleRate" + SampleRate + ",Fmt:" + Subchunk1Size + ",ByteRate:" + ByteRate + ",BlockAlign:"
                    + BlockAlign + ",BitsPerSample:" + BitsPerSample);
            // Only the plain 16-byte fmt chunk is accepted. An extended fmt chunk, or any other
            // chunk before data, is rejected.
            if (16 != Subchunk1Size) {
                throw new IOException("fmt chunk length not 16");
            }

            // Example: at 16000 Hz, 1 channel and 16 bits, ByteRate must be 16000*1*16/8 = 32000
            // and BlockAlign must be 2.
            if (ByteRate != SampleRate * NumChannels * BitsPerSample / 8) {
                throw new IOException("fmt.ByteRate field inconsistent");
            }

            if (BlockAlign != NumChannels * BitsPerSample / 8) {
                throw new IOException("fmt.BlockAlign field inconsistent");
            }
            expectTag(content, "data");
            int Subchunk2Size = readLittleEndianInt(content);
            // The total header is 8+4+8+16+8 = 44 bytes. For a 32044-byte asset with a RIFF size
            // of 32036, both sides give 32000. The data chunk may then declare at most 32000
            // bytes.
            if (dataSizeWIthoutRiff < Subchunk2Size || dataSizeWIthoutRiff != (decompressdescriptor
                    .getLength() - 8 - 4 - 8 - 16 - 8)) {
                throw new IOException("not support format!size not match:" + Subchunk2Size + "!="
                        + dataSizeWIthoutRiff + " or " + (decompressdescriptor.getLength() - 8
                                - 4 - 8 - 16 - 8));
            }

            byte[] data = new byte[Subchunk2Size];
            int bytesRead = 0, r = 0;
            // read may return fewer bytes than asked, so the loop keeps going until Subchunk2Size
            // bytes are filled. Each call asks for at most 8192 bytes. A result of zero or less
            // means the stream ended early, which raises an error.
            while (bytesRead < Subchunk2Size) {
                r = Subchunk2Size - bytesRead;
                if (r > 8192) {
                    r = 8192;
                }
                r = content.read(data, bytesRead, r);
                if (r > 0) {
                    bytesRead += r;
                } else {
                    throw new IOException("Unable to read socket! readed=" + r);
                }
            }
            content.close();
            decompressdescriptor.close();
            return data;
        } catch (Throwable throwable) {
            L.e(TAG, throwable);
        }
        return null;
    }

    /**
     * Builds the value low byte first. For example, the bytes 0x10 0x27 0x00 0x00 give 0x2710 =
     * 10000.
     */
    private static int readLittleEndianInt(InputStream in) throws IOException {
        return in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24;
    }

    /**
     * Compares each character with the next byte in the stream. It stops at the first mismatch,
     * after consuming the bytes read up to that point.
     */
    private static void expectTag(InputStream in, String tag) throws IOException {
        for (int i = 0; i < tag.length(); i++) {
            if (tag.charAt(i) != in.read()) {
                throw new IOException(tag + " tag not present");
            }
        }
    }

    public static RecordManager getManager() {
        if (null == instance) {
            synchronized (RecordManager.class) {
                instance = new RecordManager();
            }
        }
        return instance;
    }

    /**
     * Starts a scan only when the adapter exists, is enabled, is not already discovering, and has
     * neither an A2DP nor a headset connection. If the scan starts and the helper's
     * isStartDiscoverable flag is false, it asks the most recent remaining activity to make the
     * device discoverable, using request code 10014. Any exception is logged and swallowed.
     */
    public static void startBluetoothDiscoverIfNeed() {
        try {
            BluetoothAdapter adapter = BluetoothUtil.getDefaultBluetoothAdapter();
            if (adapter != null && adapter.isEnabled() && !adapter.isDiscovering() && adapter.getProfileConnectionState(BluetoothProfile.A2DP) !=
                BluetoothProfile.STATE_CONNECTED && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_CONNECTED) {
                boolean isStart = adapter.startDiscovery();
                L.d(TAG, "startDiscovery " + isStart + ", isStartDiscoverable = " + BluetoothAutoLinkHelper.getInstance().isStartDiscoverable);
                if (isStart && !BluetoothAutoLinkHelper.getInstance().isStartDiscoverable) {
                    // The activity is looked up and the discoverable request is launched on the
                    // main thread.
                    CBThreadPoolExecutor.runOnMainThread(() -> {
                        Activity activity = ActivityStackManager.getInstance().getLastRemainActivity();
                        if (activity != null) {
                            try {
                                Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                                activity.startActivityForResult(i, 10014);
                                L.d(TAG, "startDiscovery " + BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                            } catch (Throwable throwable) {
                                L.e(TAG, throwable);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * Does nothing when the adapter is missing or already enabled. Otherwise it launches the
     * enable request with request code 10001. During a projection connection it also shows the
     * please_operation_phone toast on a BaseActivity, except when Config.isMotoOrEasyRide is true,
     * and calls lightScreenAndDarkLater. Exceptions are logged and not rethrown.
     */
    public static void enableBlueTooth(Activity activity) {
        try {
            BluetoothAdapter adapter = BluetoothUtil.getDefaultBluetoothAdapter();
            if (adapter != null && !adapter.isEnabled()) {
                Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(i, 10001);

                if (activity instanceof BaseActivity) {
                    BaseActivity baseActivity = ((BaseActivity) activity);
                    if (MediaProjectService.getInstance().isProjectionConnected() && !Config.isMotoOrEasyRide()) {
                        MToast.show(R.string.please_operation_phone);
                        baseActivity.lightScreenAndDarkLater();
                    }
                }
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }
}
