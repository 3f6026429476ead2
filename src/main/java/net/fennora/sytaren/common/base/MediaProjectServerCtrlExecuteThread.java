/*
 * Runs one control connection for screen projection on its own thread: receiveFirstCmd reads the
 * opening header, then run dispatches it and keeps reading fixed-size headers, handing each to
 * processRequest until the socket fails, times out or quit is called. Handlers read the command
 * body from the same socket, update the shared MediaProjectService, and reply with a command code.
 * Capture configuration must come before mirror start (command 112), since that path and touch
 * handling read the stored mConfigCapture. The image listener chosen in initImageReader is shared
 * with releaseImageReader, and run's finally block always releases codecs and image readers for
 * the display.
 */
package net.fennora.sytaren.common.base;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.HardCodec;
import net.fennora.sytaren.JNICodec;
import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.sdk.ECSDKService;
import net.fennora.sytaren.sdk_communication.AbstractSocket;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCForRV;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.ClientVerify;
import net.fennora.sytaren.utils.CodecTypeUtil;
import net.fennora.sytaren.utils.DisplayMetricsUtil;
import net.fennora.sytaren.utils.EcFps;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.Protocol;
import net.fennora.sytaren.utils.RSAUtil;
import net.fennora.sytaren.utils.SpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaProjectServerCtrlExecuteThread extends Thread {
    public static final String TAG = "MediaCtrlExecute";
	/**
	 * Set by quit and cleared by start; the read loop in run tests it before each header read.
	 */
	private final AtomicBoolean mQuit = new AtomicBoolean(false);
	private final AbstractSocket clientSocket;
	/**
	 * Process-wide service shared by every control thread; encoder mode, fps and per-display
	 * control threads are stored there rather than here.
	 */
	private static final MediaProjectService sInstance = MediaProjectService.getInstance();
	private Protocol.ReqConfigCapture mConfigCapture;
	private Protocol.ReqConfigCaptureExtend mConfigCaptureExtend;
    /**
     * Static, so the landscape flag from the last accepted config, from any control thread, is
     * what the next config is compared against.
     */
    private static boolean mMirrorLand;
	/**
	 * Header stored by receiveFirstCmd; run dispatches it before entering the loop, so it must be
	 * set before start.
	 */
	private Protocol.ReqBase mFirstCmd;
    /**
     * Capture size rounded down to a multiple of 16, written only when a virtual display is
     * (being) set up.
     */
    private int mBitmapWidth, mBitmapHeight;
	private IImageAvailableListener mImageListener;
	private final PXCForCar mPxcForCar;
	private final PXCForRV mPxcForRV;
	/**
	 * True only while run's finally block is releasing resources, so other code can tell cleanup
	 * is in progress.
	 */
	final AtomicBoolean onReleased = new AtomicBoolean(false);

    public Protocol.ReqConfigCapture getConfigCapture() { return mConfigCapture; }

	public Protocol.ReqConfigCaptureExtend getConfigCaptureExtend() { return mConfigCaptureExtend; }

    public int getBitmapWidth() { return mBitmapWidth; }

    public int getBitmapHeight() { return mBitmapHeight; }

    private void handleExecuteShell(final Protocol.ReqBase reqBase) {
        // getCmdLength returns a short, so a length above 0x7FFF arrives negative; clamping to
        // zero turns it into an empty command instead of a negative array size.
        final int cmdLength = Math.max(0, (int) reqBase.getCmdLength());
        byte[] recvBuf = new byte[cmdLength];
        if (cmdLength > 0) {
            clientSocket.receiveData(recvBuf, 0, cmdLength);
        }
        String cmd = new String(recvBuf, 0, cmdLength);
        L.v(TAG, "ServerCrtlExecuteThread:cmd 0x" + Integer.toHexString(reqBase.getCmdType()) +
                " length:0x" + Integer.toHexString(reqBase.getCmdLength()) + " cmd=" + cmd);
		// Only two exact property queries (case-insensitive) get real values; any other command
		// text is answered with "OK". Each reply ends in a NUL byte.
		String result;
		if ("getprop ro.build.version.release".equalsIgnoreCase(cmd)) {
			result = Build.VERSION.SDK_INT + "\0";
		} else if ("getprop ro.product.model".equalsIgnoreCase(cmd)) {
			result = Build.MODEL + "\0";
		} else {
			result = "OK" + "\0";
		}
        clientSocket.sendData(TAG, (short) 273, result.getBytes());
    }

    private boolean handleConfigCapture(Protocol.ReqBase reqBase) {
		short headerLen = reqBase.getCmdLength();
		byte[] recvBuf = new byte[headerLen];
		int ret = clientSocket.receiveData(recvBuf, 0, headerLen);
		// A non-zero status means the body was not fully read; the else branch waits one second,
		// replies 32513 and returns false.
		if (ret == 0) {
			// Cleared so an extension from an earlier configuration never pairs with this new one.
			mConfigCaptureExtend = null;
			Protocol.ReqConfigCapture configCapture = new Protocol.ReqConfigCapture(recvBuf);
			L.v(TAG, "ServerCrtlExecuteThread:cmd " + String.format("0x%04X", reqBase.getCmdType())
					+ " length:0x" + Integer.toHexString(reqBase.getCmdLength()) + " config:" + configCapture + ",pxc connecting:" + mPxcForCar.isConnecting());
			// Empty-HUID path is taken only when no car link is connecting and the build supports
			// it; otherwise the HUID is decrypted and checked unless on that one channel.
			if (TextUtils.isEmpty(configCapture.getEncryptedHUID()) && !mPxcForCar.isConnecting() &&
					BuildConfigBridge.getImpl().support5_0EC()) {
				mPxcForCar.inferProjectionScreenType();
				try {
					MediaProjectService.getInstance().onReceiveConfigCaptureByEC5_0();
					// Short pause after notifying the service, before the orientation check reads
					// its state.
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				Point size = configCapture.getDeviceVideoSize();
				if (size != null) {
					int orientation = OrientationManager.calculateMirrorOrientation(size.x, size.y, configCapture.getDisplayId());
					// If the orientation computed from the requested size needs a different
					// connection type, the client is told to reconnect and the config is not
					// stored.
					if (mPxcForCar.needSwitchConnectType(orientation, "handleConfigCapture()")) {
						clientSocket.sendData(TAG, (short) 32515, "NeedChangeOrientation".getBytes(StandardCharsets.UTF_8));
						L.d(TAG, "response NeedChangeOrientation");
						return true;
					}
				}
				// With verification switched on, an empty HUID is refused after a one-second
				// delay; with it off the session continues unverified.
				boolean needVerify = SpUtil.getBoolean(MainApplication.getInstance(), "client_settings_switch_inner_project_verify", false);
				if (needVerify) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					clientSocket.sendData(TAG, (short) 32515, "VerifyFail".getBytes(StandardCharsets.UTF_8));
					L.d(TAG, "response VerifyFail--Empty HUID");
					return true;
				} else {
					L.e(TAG, "run with empty HUID!!");
				}
			} else if (!ChannelUtil.isGWM05Channel()) {
				final String encryptedHUID = configCapture.getEncryptedHUID();
				String decryptHuid = RSAUtil.decryptHuid(MainApplication.getInstance(), encryptedHUID);
				int authPass = ClientVerify.checkHUID(MainApplication.getInstance(), decryptHuid, decryptHuid, "");
				L.d(TAG, "authPass is:" + authPass);
				// Any result other than 1 is a refusal; the config is dropped and the one-second
				// delay is applied before the reply.
				if (authPass != 1) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					clientSocket.sendData(TAG, (short) 32515, "VerifyFail".getBytes(StandardCharsets.UTF_8));
					return true;
				}
			}
			Protocol.RlyConfigCapture rlyConfigCapture = new Protocol.RlyConfigCapture();
			rlyConfigCapture.setSupportExtendProtocol(configCapture.getSupportExtendProtocol());
			Point size = configCapture.getDeviceVideoSize();
			final int deviceWidth = size.x;
			final int deviceHeight = size.y;
			// Masking with ~0xF rounds down to a multiple of 16, e.g. 1080x2340 becomes 1072x2336.
			rlyConfigCapture.setCaptureWidth((short) (deviceWidth & ~0xF));
			rlyConfigCapture.setCaptureHeight((short) (deviceHeight & ~0xF));
			// Encoder values 1, 2 and 4 are echoed back; any other value leaves the reply's
			// encoder unset. Value 4 also forces soft encoding and stores hard coding as off.
			if (configCapture.getWantEncoder() == 1) {
				rlyConfigCapture.setEncoder(1);
			} else if (configCapture.getWantEncoder() == 2) {
				rlyConfigCapture.setEncoder(2);
			} else if (configCapture.getWantEncoder() == 4) {
				rlyConfigCapture.setEncoder(4);
				sInstance.setUseSoftEncode(true);
				CodecTypeUtil.setHardCoded(MainApplication.getInstance(), false);
			}
			int settingCodecMode = CodecTypeUtil.getCodecMode(MainApplication.getInstance());
			// Mode -1 means no user choice: bit 4 of capScreenMode forces soft encoding, otherwise
			// the stored hard-coded flag decides; any explicit mode chooses soft only when it
			// equals 2.
			if (settingCodecMode == -1) {
				if ((configCapture.capScreenMode() & 4) == 4) {
					sInstance.setUseSoftEncode(true);
					CodecTypeUtil.setHardCoded(MainApplication.getInstance(), false);
				} else {
					sInstance.setUseSoftEncode(!CodecTypeUtil.isHardCoded(MainApplication.getInstance()));
				}
			} else {
				sInstance.setUseSoftEncode(settingCodecMode == 2); //用户的选项皇帝最大
			}
			EcFps ecFps = SpUtil.getEcFps();
			sInstance.setEcFps(ecFps);
			L.d(TAG, "settingCodecMode:" + settingCodecMode + ", isUseSoftEncode: " + sInstance.isUseSoftEncode() + ", ecFps:" + ecFps);
			final int displayId = configCapture.getDisplayId();
			Integer oldOrientation = PresentationImageAvailableListener.getInstance(displayId).getOrientation();
			int newOrientation = configCapture.getOrientation();
			// A null orientation means no listener has been set up for this display yet, so there
			// is nothing to tear down.
			if (oldOrientation != null) {
				L.d(TAG, "oldOrientation: " + oldOrientation + ", newOrientation: " + newOrientation);
				// For orientation 0 on both sides the listeners are rebuilt only when the
				// landscape flag or the video size changed, e.g. 1920x1080 to 1080x1920; the 200
				// ms pause gives the release time before the new setup.
				if (oldOrientation == 0 && newOrientation == 0) {
					Point oldSize = PresentationImageAvailableListener.getInstance(displayId).getSize();
					boolean isLand = configCapture.getDeviceWidth() > configCapture.getDeviceHeight();
					L.d(TAG, "oldIsLand: " + mMirrorLand + ", newIsLand: " + isLand);
					L.d(TAG, "oldSize: " + oldSize + ", newSize: " + size);
					if (mMirrorLand != isLand || !Objects.equals(oldSize, size)) {
						PresentationImageAvailableListener.getInstance(displayId).release(true, true);
						MediaProjectImageAvailableListener.getInstance(displayId).release(true);
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
						}
					}
				} else if (oldOrientation != newOrientation) {
					PresentationImageAvailableListener.getInstance(displayId).release(true, true);
					MediaProjectImageAvailableListener.getInstance(displayId).release(true);
				}
			}
			// The config is stored and this thread registered for the display before the reply, so
			// a following 112 or touch command finds them.
			mConfigCapture = configCapture;
			sInstance.addControlThread(configCapture.getDisplayId(), this);
			L.d(TAG, "response:" + rlyConfigCapture);
			clientSocket.sendData(TAG, (short) 17, rlyConfigCapture.toByteArray());
            // Updated after the reply, so the comparison above always sees the previous config's
            // value.
            mMirrorLand = deviceWidth > deviceHeight;
			return true;
		} else {
			L.d(TAG, "read reqConfigCaptureBytes error:" + ret);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			clientSocket.sendData(TAG, (short) 32513, null);
			return false;
		}
	}

	/**
	 * Parses the extended capture settings and replies 97 with a JSON object:
	 * {"viewAreaConfig":{"state":0}} when a view-area config was sent, otherwise {}.
	 */
	private void handleConfigCaptureExtend(Protocol.ReqBase reqBase) {
		short headerLen = reqBase.getCmdLength();
		byte[] reqConfigCaptureBytes = new byte[headerLen];
		int ret = clientSocket.receiveData(reqConfigCaptureBytes, 0, headerLen);
		if (ret == 0) {
			mConfigCaptureExtend = new Protocol.ReqConfigCaptureExtend(reqConfigCaptureBytes);
			L.v(TAG, "ServerCrtlExecuteThread:cmd 0x" + Integer.toHexString(reqBase.getCmdType()) +
					" length:" + Integer.toHexString(reqBase.getCmdLength()) + " configCaptureExtend:" + mConfigCaptureExtend + ",pxc connecting:" + mPxcForCar.isConnecting());
			JSONObject response = new JSONObject();
			if (mConfigCaptureExtend.getViewAreaConfig() != null) {
				try {
					JSONObject data = new JSONObject();
					data.put("state", 0);
					response.put("viewAreaConfig", data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			L.d(TAG, "response: " + response);
			clientSocket.sendData(TAG, (short) 97, response.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			L.d(TAG, "read reqConfigCaptureBytes error:" + ret);
			// Unlike handleConfigCapture, a failed read replies 32513 at once, with no delay.
			clientSocket.sendData(TAG, (short) 32513, null);
		}
	}

    private synchronized int initImageReader(boolean trueMirror, Protocol.ReqConfigCapture configCapture)
    {
        // Reentrant lock: the releaseImageReader calls below run under the same monitor. That
        // release may also tear down the display's shared listeners, so switching modes goes
        // through a full teardown.
        sInstance.setTrueMirrorFlag(trueMirror);
		L.d(TAG, "initImageReader() trueMirror:" + trueMirror + ", mImageListener:" + mImageListener);
		// A listener already of the requested kind is kept: true mirror keeps a MediaProject
		// listener, non-mirror returns 113 early if the vivo or presentation listener is already
		// in place.
		if (trueMirror) {
			if (!(mImageListener instanceof MediaProjectImageAvailableListener)) {
				releaseImageReader();
			}
		} else if (BuildConfigBridge.getImpl().isVivo()){
			if (mImageListener instanceof RomSystemImageAvailableListener) {
				return 113;
			}
			releaseImageReader();
		} else {
			if (mImageListener instanceof PresentationImageAvailableListener) {
				return 113;
			}
	        if (mImageListener != null) {
		        releaseImageReader();
	        }
		}
        int deviceHeight = 0;
        int deviceWidth = 0;
		int displayId = 0;
		int orientation = 0;
		if(configCapture != null) {
            Point size = configCapture.getDeviceVideoSize();
            deviceWidth = size.x;
            deviceHeight = size.y;
			displayId = configCapture.getDisplayId();
			orientation = configCapture.getOrientation();
        }
        // A missing config or a zero dimension returns -1 without touching the listener.
        if (deviceHeight != 0 && deviceWidth != 0) {
            L.d(TAG, "trueMirror: " + trueMirror + " mImageListener: " + mImageListener);
            if (mImageListener == null) {
                if (trueMirror) {
                    mImageListener = MediaProjectImageAvailableListener.getInstance(displayId);
                } else if (BuildConfigBridge.getImpl().isVivo()){
                	mImageListener = RomSystemImageAvailableListener.getInstance();
                } else {
                    mImageListener = PresentationImageAvailableListener.getInstance(displayId);
                }
		        mImageListener.setOrientation(orientation);
                mImageListener.setSize(new Point(deviceWidth, deviceHeight));
                L.d(TAG, "create new image reader:" + mImageListener + ", " + displayId);
            }
            IImageAvailableListener.PermissionStatus status = mImageListener.getPermission();
            L.d(TAG, "mImageListener:" + mImageListener + ", permission:" + status);
            // GRANT: set bitmap size, build the virtual display, and on result 0 also init the SDK
            // image reader and return 113; any other result or exception gives 32517. CANCEL gives
            // 32518.
            if (status == IImageAvailableListener.PermissionStatus.GRANT) {
                try {
                    mBitmapWidth = deviceWidth & ~0x0F;
                    mBitmapHeight = deviceHeight & ~0x0F;
                    int result = mImageListener.initVirtualDisplay();
                    if (result == 0) {
                        ECSDKService.getInstance().initImageReader();
                        return 113;
                    }
                    L.e(TAG, "initVirtualDisplay " + result);
                    return 32517;
                } catch (Throwable e) {
                    L.e(TAG, e);
                    return 32517;
                }
            } else if (status == IImageAvailableListener.PermissionStatus.CANCEL) {
                return 32518;
            }
            // Permission still pending: it is requested, and the caller gets 113 unless true
            // mirror is wanted but the service cannot use it (32515). In the true-mirror pending
            // case the bitmap size is left as it was.
            mImageListener.requestPermission();
            if (!trueMirror) {
                mBitmapWidth = deviceWidth & ~0x0F;
                mBitmapHeight = deviceHeight & ~0x0F;
                return 113;
            }
            if (!MediaProjectService.getInstance().canUseTrueMirror()) {
                return 32515;
            }
            return 113;
        } else {
            L.e(TAG, "deviceHeight =" + deviceHeight + " deviceWidth=" + deviceWidth);
            return -1;
        }
    }

    /**
     * Called from initImageReader, requestSwitchMirrorMode's failure path and run's cleanup; any
     * exception from the listener's own release is logged so the shared teardown below still runs.
     */
    public synchronized void releaseImageReader() {
        try {
            if (mImageListener != null) {
	            mImageListener.release();
	            mImageListener = null;
            }
        } catch (Throwable e) {
            L.e(TAG, e);
        }
        int displayId = 0;
        if (mConfigCapture != null) {
            displayId = mConfigCapture.getDisplayId();
        }
	    // While the car link is connecting and this is the main display (id 0 or less), the shared
	    // readers and registration are kept; otherwise the SDK reader, both per-display listeners
	    // and this display's control-thread entry are released.
	    boolean connect = mPxcForCar.isConnecting() && displayId <= 0;
	    L.d(TAG, Thread.currentThread().getName() + " -> releaseImageReader:" + mImageListener + ",disconnect " + !connect);
	    if (!connect) {
			ECSDKService.getInstance().releaseImageReader();
			PresentationImageAvailableListener.getInstance(displayId).release(true, false);
			MediaProjectImageAvailableListener.getInstance(displayId).release(true);
			if (mConfigCapture != null) {
				sInstance.removeCtrlThread(mConfigCapture.getDisplayId());
			}
		}
    }

    private void handleScreenEvent(final Protocol.ReqBase reqBase, final Protocol.ReqConfigCapture configCapture)
			throws InvocationTargetException, IllegalAccessException
	{
        short bodyLength = reqBase.getCmdLength();
        byte[] recvBuf = new byte[bodyLength];
        int projectionRotation = OrientationManager.get().getMirrorOrientation();
		// Control type -1 is forced for a virtual map or a display of product type 3, which limits
		// touches to closing the bottom tip.
		int controlType = sInstance.getControlType();
		if (mPxcForCar.isVirtualMap()) {
			controlType = -1;
		}
		int displayId = 0;
		if (mConfigCapture != null) {
			displayId = mConfigCapture.getDisplayId();
			if (mPxcForCar.getDisplayProductType(displayId) == 3) {
				controlType = -1;
			}
		}
		// The body is read even when no config is known, so the next header read in run starts at
		// a header boundary.
		if (clientSocket.receiveData(recvBuf, 0, bodyLength) == 0) {
			MediaProjectServiceDoubleImageCacher imageCacher = sInstance.getEncodingData(displayId);
			if (imageCacher != null) {
				imageCacher.onReceiveTouchEvent();
			}
			Protocol.ReqScreenEvent screenEvent = new Protocol.ReqScreenEvent(recvBuf, 0);
            L.v(TAG, "handleScreenEvent: controlType:" + controlType + ", mirrorOrientation:" + OrientationManager.formatMirrorOrientation(projectionRotation) + ", screenEvent=" + screenEvent);
            // Type 0: when the system virtual display is usable and true mirror is off, touch
            // coordinates are mapped against the virtual display size; otherwise against the
            // phone's display size, using the mirror rotation.
            if (controlType == 0) {
                if (configCapture != null) {
					if (sInstance.canUseSystemVirtualDisplay() && !sInstance.isTrueMirror())  {
						sInstance.processTouchEvent(configCapture, screenEvent, sInstance.getVirtualDisplaySize(displayId), projectionRotation, controlType, displayId);
					} else {
						sInstance.processTouchEvent(configCapture, screenEvent, DisplayMetricsUtil.getPhoneDisplaySize(MainApplication.getInstance()), projectionRotation, controlType, displayId);
					}
                } else {
                    L.e(TAG, "3.ReqConfigCapture is null!");
                }
            } else if (controlType == 1 || controlType == 3) {
			    // Types 1 and 3 are injected only when no RV image cover is shown and no overlay
			    // is active, and use the phone's current rotation as 1 for landscape and 2 for
			    // portrait.
			    if (!mPxcForRV.isStartImageCover() && sInstance.getCurrentOverlayType() == 0) {
				    WindowManager windowManager = (WindowManager) MainApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
				    int rotation = windowManager.getDefaultDisplay().getRotation();
				    // the 90 and 270 degree rotations are the landscape ones
				    int screenOrientation = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270 ? 1 : 2;

                    if (configCapture != null) {
                        sInstance.processTouchEvent(configCapture, screenEvent, DisplayMetricsUtil.getPhoneDisplaySize(MainApplication.getInstance()), screenOrientation, controlType, displayId);
                    } else {
                        L.e(TAG, "4.ReqConfigCapture is null!");
                    }
                } else {
                    L.d(TAG, "rv image coving");
                }
            } else if (controlType == -1) {
	            int positionY = MediaProjectImageAvailableListener.getInstance(displayId).getTipsPositionY();
                if (positionY > 0 && mImageListener != null && sInstance.isShowTips()) {
                    L.d(TAG, "click bottom tip");
                    // A tap below the tip's top edge (larger Y) closes this package's tip.
                    if (screenEvent.pointY > positionY) {
                        sInstance.closeThisPackageTips();
                    }
                }
            } else if (controlType == 2) {
            	if(sInstance.mOutListener != null) {
		            L.d(TAG, "inner image coving ," + sInstance.mOutListener.isOnForeground() + "," + sInstance.mOutListener.isStandardType() + "," + sInstance.getCurrentOverlayType());
	            }
            } else {
            	L.e(TAG, "controlType:" + controlType);
            }
        } else {
            L.e(TAG,"receiveData fail!");
        }
    }

	/**
	 * Reads only the header; the body is left on the socket for the handler that run will call.
	 * Only types 16 and 48 are accepted, and any read error or exception returns false.
	 */
	public boolean receiveFirstCmd() {
		Protocol.ReqBase reqBase = new Protocol.ReqBase();
		int reqBaseSize = Protocol.ReqBase.size();
		byte[] reqBaseBytes = new byte[reqBaseSize];
		try {
			int ret = clientSocket.receiveData(reqBaseBytes, 0, reqBaseSize);
			if (ret == 0) {
				reqBase.byteArrayToFields(reqBaseBytes);
				int cmdLen = reqBase.getCmdLength();
				if (reqBase.getCmdType() == 16 || reqBase.getCmdType() == 48) {
					L.v(TAG, "receive <<<<<<<<<<<< first cmd " + String.format("0x%04X", reqBase.getCmdType())
							+ " body length:0x" + Integer.toHexString(cmdLen));
					mFirstCmd = reqBase;
					return true;
				}
			}
		} catch (Exception e) {
			L.e(TAG, e);
		}
		return false;
	}

	@Override
	public void run() {
		Protocol.ReqBase reqBase = new Protocol.ReqBase();
		int reqBaseSize = Protocol.ReqBase.size();
		byte[] receiveBuf = new byte[reqBaseSize];
		L.d(TAG, "run() ---->>>> supportHeartBeat:" + (mPxcForCar.isConnecting()  && mPxcForCar.isCtrlSupportHeartBeat()) + ", timeout:" + clientSocket.getSoTimeout());
		try {
			// With mFirstCmd still null this dispatch throws, and the thread goes straight to the
			// finally cleanup.
			processRequest(mFirstCmd);
			// Captured once after the first command, so later config changes do not alter the
			// display id shown in these logs.
			int displayId = 0;
			if (mConfigCapture != null) {
				displayId = mConfigCapture.getDisplayId();
			}
			while (!mQuit.get()) {
				try {
					long start = System.currentTimeMillis();
					int receiveStatus = clientSocket.receiveData(receiveBuf, 0, reqBaseSize);
					// Statuses -3, -4 and -5 end the loop as fatal; -2 is treated as a timeout and
					// reported to the listener; any other non-zero status also ends the loop.
					if (receiveStatus == -5 || receiveStatus == -4 || receiveStatus == -3) {
						L.panic(TAG, null, displayId + " ServerCtrlExecuteThread status:" + receiveStatus);
						break;
					}
					if (receiveStatus == -2) {
						L.d(TAG, "ServerCtrlExecuteThread SOCKET_TIMEOUT 0, cost:" + (System.currentTimeMillis() - start));
						IMediaProjectionListener listener = sInstance.mOutListener;
						if (listener != null) {
							listener.onProjectionDataStopTransfer(ProjectionStopReason.TIMEOUT_CONTROL);
						}
						break;
					}
					if (receiveStatus != 0) {
						L.d(TAG, "not support status:0x" + Integer.toHexString(receiveStatus));
						break;
					}
					reqBase.byteArrayToFields(receiveBuf);
					L.v(TAG, "receive <<<<<<<<<<<< " + displayId + " cmd " + String.format("0x%04X", reqBase.getCmdType())
							+ " body length:0x" + Integer.toHexString(reqBase.getCmdLength()));
					processRequest(reqBase);
				} catch (Throwable e) {
					L.panic(TAG, e, "");
					break;
				}
			}
		} catch (Throwable e) {
			L.panic(TAG, e, null);
		} finally {
			long start = System.currentTimeMillis();
			// onReleased stays true for the whole cleanup and is cleared at the end.
			onReleased.set(true);
			// Closes the socket first, so no further commands can arrive while codecs are
			// released.
			quit();
			int displayId = 0;
			if (mConfigCapture != null) {
				displayId = mConfigCapture.getDisplayId();
			}
			final int finalDisplayId = displayId;
			// The hard encoder is released on a new thread while the JNI encoder is released
			// inline.
			CBThreadPoolExecutor.runOnNewSubThread(() ->  HardCodec.getInstance(finalDisplayId).release());
			JNICodec.release(finalDisplayId);
			if(mPxcForCar.isDAProduct()) {
				sInstance.clearEncodingData("ctrl exit");
				IMediaProjectionListener listener = sInstance.mOutListener;
				if (listener != null) {
					listener.clearSplitScreenLayerStack(finalDisplayId);
				}
			}
			releaseImageReader();
			onReleased.set(false);
			L.d(TAG, "run() finally cost:" + (System.currentTimeMillis() - start));
		}
	}

    private void processRequest(Protocol.ReqBase request) throws InvocationTargetException, IllegalAccessException {
        switch (request.getCmdType()) {
            case 16:
                handleConfigCapture(request);
	            break;
	        case 96:
		        handleConfigCaptureExtend(request);
		        break;
	        case 32:
                handleScreenEvent(request, mConfigCapture);
                break;
            case 48: {
                // Reply 49 carries two little-endian ints, 5002 then 1 (bytes EA 13 00 00 01 00 00
                // 00).
                ByteBuffer byteBuffer = ByteBuffer.allocate(8);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                byteBuffer.putInt(5002);
                byteBuffer.putInt(1);
                clientSocket.sendData("MediaCtrlExecute", (short) 49, byteBuffer.array());
                break;
            }
            case 64: {
                clientSocket.sendData("MediaCtrlExecute", (short) 65, null);
	            break;
            }
            case 112: {
	            // Any encoder left from an earlier start is released first, so initCodec below
	            // builds a fresh one with the current settings.
	            if (mConfigCapture != null) {
		            MediaProjectService mediaProjectService = sInstance;
		            if (!mediaProjectService.isUseSoftEncode()) {
			            HardCodec hardCodec = HardCodec.getInstance(mConfigCapture.getDisplayId()).getEncoder();
			            if (hardCodec != null) {
				            hardCodec.release();
			            } else {
				            L.d(TAG, "encoder is null");
			            }
		            } else {
			            if (JNICodec.isInited(mConfigCapture.getDisplayId())) {
				            JNICodec.release(mConfigCapture.getDisplayId());
			            }
		            }
		            if (initCodec(mConfigCapture)) {
			            // startMirror's status is mapped to a reply: 113 is echoed, 32515 is
			            // echoed, 32518 becomes 32515 with body "cancel", and anything else
			            // becomes 32517.
			            int status = mediaProjectService.startMirror(this, mConfigCapture);
			            L.d(TAG, "Protocol.REQ_RV_DATA_START " + String.format("0x%04X", status));
			            switch (status) {
				            case 113:
					            clientSocket.sendData("MediaCtrlExecute", (short) 113, null);
					            // Only display 0 notifies the outer listener, on the main thread.
					            if (mConfigCapture != null && mConfigCapture.getDisplayId() == 0) {
						            CBThreadPoolExecutor.runOnMainThread(() -> {
							            IMediaProjectionListener listener = sInstance.mOutListener;
							            if (listener != null) {
								            listener.onProjectionDataStartTransfer();
							            }
						            });
					            }
					            break;
				            case 32515:
					            clientSocket.sendData("MediaCtrlExecute", (short) 32515, null);
					            break;
				            case 32518:
					            clientSocket.sendData("MediaCtrlExecute", (short) 32515, "cancel".getBytes());
					            break;
				            default:
					            clientSocket.sendData("MediaCtrlExecute", (short) 32517, null);
					            break;
			            }
		            } else {
			            L.d(TAG, "initCodec error!!!!");
			            // The one-second delay comes before the 32513 reply; the outer listener is
			            // then told the codec failed.
			            try {
				            Thread.sleep(1000);
			            } catch (InterruptedException e) {
			            }
			            clientSocket.sendData("MediaCtrlExecute", (short) 32513, null);
			            CBThreadPoolExecutor.runOnMainThread(() -> {
				            IMediaProjectionListener listener = sInstance.mOutListener;
				            if (listener != null) {
					            listener.onProjectionDataStopTransfer(ProjectionStopReason.MEDIA_CODEC_INIT_ERROR);
				            }
			            });
		            }
	            } else {
		            // Without a stored config, no reply is sent for this command.
		            L.e(TAG, "ReqConfigCapture is null");
	            }
	            break;
            }
            case 272:
                handleExecuteShell(request);
                break;
            default:
                // Only the header has been read here, so a body sent with an unknown command stays
                // on the socket.
                clientSocket.sendData("MediaCtrlExecute", (short) 32514, null);
                L.e(TAG, "not support:0x" + Integer.toHexString(request.getCmdType()));
                break;
        }
    }

	public synchronized void quit(boolean releaseImageReader) {
		quit();
	}

    public synchronized void quit() {
		// The flag is checked only between commands, so the socket is closed as well.
		mQuit.set(true);
        if (clientSocket != null) {
            clientSocket.close();
        }
    }

    public boolean isQuit() {
	    return mQuit.get();
    }

	@Override
	public synchronized void start() {
		// Cleared before the thread starts so run's loop condition begins false.
		mQuit.set(false);
		super.start();
	}

	MediaProjectServerCtrlExecuteThread(AbstractSocket socket) throws IOException {
		super("RV-Ctrl");
		clientSocket = socket;
		// The 11 s read timeout is set only when the car side has no client info; otherwise the
		// socket keeps its existing timeout. A timeout shows up in run as status -2.
		if (PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().getClientInfo() == null) {
			clientSocket.setSoTimeout(11000);
		}
		mPxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
		mPxcForRV = PXCService.getInstance(MainApplication.getInstance()).getPXCForRV();
	}

	@Override
	public String toString() {
		return "name:" + getName() + "\nrunning:" + !mQuit.get() + "\nsocket:" + clientSocket + "\n\n";
    }

	/**
	 * * 普通车机画面<-> 镜像</br>
	 * boolean  trueMirror, 0:普通车机画面，1:镜像</br>
     */
	int requestSwitchMirrorMode(boolean trueMirror, Protocol.ReqConfigCapture configCapture) {
		// 32517 means the virtual display could not be built; quitting closes the socket so run
		// exits and its finally block releases everything.
		int ret = initImageReader(trueMirror, configCapture);
		if (ret == 32517) {
			quit();
		}
		return ret;
    }

	public boolean isSameClientAddress(AbstractSocket abstractSocket) {
		// A closed or missing socket counts as a match for any address.
		if (clientSocket == null || clientSocket.isClosed()) {
			return true;
		}
		return clientSocket.isSameClientAddress(abstractSocket);
    }

    /**
     * 初始化编码器
     *
     * @param requestConfig 请求配置参数
     * @return 是否配置成功
     */
    public synchronized static boolean initCodec(Protocol.ReqConfigCapture requestConfig) {
        // Class-wide lock, so encoders for different displays are initialised one at a time.
        // Encoder values other than 2 and 4 need no setup and return true.
        if (requestConfig == null) {
            return false;
        }
		if (requestConfig.getWantEncoder() == 2 || requestConfig.getWantEncoder() == 4) {
			Point size = requestConfig.getDeviceVideoSize();
			int deviceWidth = size.x;
			int deviceHeight = size.y;
			int bitrate = requestConfig.getBitRate();
			int fps = requestConfig.getWantFps();
			boolean bFixBitrate = requestConfig.useFixBitrate();
			MediaProjectService mediaProjectService = sInstance;
			// The hard encoder is used only when soft mode is off and value 2 is wanted; value 4
			// always takes the JNI path.
			if (!mediaProjectService.isUseSoftEncode() && requestConfig.getWantEncoder() == 2) {
				int mediaErrCode = HardCodec.getInstance(requestConfig.getDisplayId()).initCodec("video/avc",
						deviceWidth & ~0xF, deviceHeight & ~0xF, bitrate, fps, bFixBitrate);
				// Results of 0 or less are failures. With -3, soft mode is switched on when JNI is
				// available, so the next start uses JNI, but this attempt still returns false.
				if (mediaErrCode <= 0) {
					L.e(TAG, "initCodec fail!" + mediaErrCode);
					if (mediaErrCode == -3) {
						if (JNICodec.supportJNICodec()) {
							mediaProjectService.setUseSoftEncode(true);
							CodecTypeUtil.setHardCoded(MainApplication.getInstance(), false);
						}
						L.e(TAG, "switch to soft encoder!");
					}
					return false;
				} else {
					L.d(TAG, "init hard codec with:" + mediaErrCode);
				}
			} else {
				// An encoder already set up for this display is reused as is, and the method
				// returns true.
				if (!JNICodec.isInited(requestConfig.getDisplayId())) {
					// Zero values fall back to 3,000,000 bps and 24 fps; the masked width is
					// passed again as the stride, e.g. 1080 wide gives 1072.
					if (bitrate == 0) {
						bitrate = 3 * 1000 * 1000;
					}
					if (fps == 0) {
						fps = 24;
					}
					int ret = -1;
					if (requestConfig.getWantEncoder() == 2) {
						ret = JNICodec.initEncoder(2, deviceWidth & ~0xF, deviceHeight & ~0xF, deviceWidth & ~0xF, 1, fps, bitrate, requestConfig.getEncodeThreadCnt(), requestConfig.getDisplayId());
					} else if (requestConfig.getWantEncoder() == 4){
						ret = JNICodec.initEncoder(4, deviceWidth & ~0xF, deviceHeight & ~0xF, deviceWidth & ~0xF, 1, fps, bitrate, requestConfig.getEncodeThreadCnt(), requestConfig.getDisplayId());
					}
					L.d(TAG, "init code " + requestConfig.getWantEncoder() + " encoder:" + ret);
					if (ret < 0) {
						return false;
					}
				}
			}
		}
        return true;
	}

    /**
     * Map mode works only on product type 3 displays: -1 without a config, -3 for any other type.
     * It then follows initImageReader's permission flow directly on the presentation listener,
     * without changing mImageListener or the SDK image reader.
     */
    public int requestMapMode(Protocol.ReqConfigCapture requestConfig) {
	    if (requestConfig == null) {
		    return -1;
	    }
	    if (mPxcForCar.getDisplayProductType(requestConfig.getDisplayId()) != 3) {
		    return -3;
	    }
	    int displayId = requestConfig.getDisplayId();
	    Point size = requestConfig.getDeviceVideoSize();
	    int deviceWidth = size.x;
	    int deviceHeight = size.y;
	    PresentationImageAvailableListener listener = PresentationImageAvailableListener.getInstance(displayId);
	    if (listener.getPermission() == IImageAvailableListener.PermissionStatus.GRANT) {
		    try {
			    mBitmapWidth = deviceWidth & ~0x0F;
			    mBitmapHeight = deviceHeight & ~0x0F;
			    int result = listener.initVirtualDisplay();
			    if (result == 0) {
				    return 113;
			    }
			    L.e(TAG, "initVirtualDisplay " + result);
			    return 32517;
		    } catch (Throwable e) {
			    L.e(TAG, e);
			    return 32517;
		    }
	    } else if (listener.getPermission() == IImageAvailableListener.PermissionStatus.CANCEL) {
		    return 32518;
	    }
	    // Pending permission is requested and 113 returned at once, with the bitmap size already
	    // set for when the display is built.
	    listener.requestPermission();
	    mBitmapWidth = deviceWidth & ~0x0F;
	    mBitmapHeight = deviceHeight & ~0x0F;
	    return 113;
    }

}
