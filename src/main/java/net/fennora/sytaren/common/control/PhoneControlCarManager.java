/*
 * Lets the phone discover and control car devices by exchanging JSON messages with the car.
 * onReceiveChannel stores a requestId and a support flag, and these gate every outgoing request
 * and every incoming reply. requestDevices and invokeAction turn a ControlRequest into an
 * ECP_P2C_PHONE_CONTROL_CAR command for the car pairing client. onReceiveResp accepts only replies
 * carrying the current requestId. It rebuilds the did-keyed device map from get-devices replies
 * and routes invoke-action replies to result or notification callbacks. All callbacks run on the
 * main thread.
 */
package net.fennora.sytaren.common.control;

import android.app.Application;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.control.bean.Action;
import net.fennora.sytaren.common.control.bean.Property;
import net.fennora.sytaren.common.control.bean.RespMessage;
import net.fennora.sytaren.common.control.bean.Result;
import net.fennora.sytaren.common.control.request.ControlRequest;
import net.fennora.sytaren.common.control.request.GetDevices;
import net.fennora.sytaren.common.control.request.InvokeAction;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_PHONE_CONTROL_CAR;
import net.fennora.sytaren.sdk_communication.PXCBasePair;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PhoneControlCarManager {
    private static final String TAG = "PhoneControlCarManager";
    /**
     * Keyed by did. A later device with a repeated did replaces the earlier one, and devices
     * lacking did share the empty-string key because optString returns "" for absent keys.
     */
    private final Map<String, CarDevice> mCarDeviceList;
    private final List<CarDeviceControlCallback> mCarDeviceControlCallback;
    private boolean supportPhoneControlCar;
    private String requestId;
    /**
     * One-shot: requestDevices sets it and the next non-empty device list clears it after
     * delivery. A second requestDevices before that reply replaces the first callback, which is
     * then never called.
     */
    private RequestDeviceCallback mRequestDeviceCallback;

    public PhoneControlCarManager() {
        mCarDeviceList = new HashMap<>();
        mCarDeviceControlCallback = new ArrayList<>();
    }

    /**
     * Requests are sent and replies handled only when the car reported support and a non-empty
     * requestId is known.
     */
    private boolean support() {
        return supportPhoneControlCar && this.requestId != null && this.requestId.length() > 0;
    }

    private void onReceiveChannel(String requestId, boolean supportPhoneControlCar) {
        L.d(TAG, "onReceiveChannel() channel:" + requestId + ", supportPhoneControlCar:" + supportPhoneControlCar);
        this.requestId = requestId;
        this.supportPhoneControlCar = supportPhoneControlCar;
    }

    /**
     * Returns false without sending when support() fails. A true result only means the request was
     * handed off; the callback fires later, and only if the reply has at least one device.
     */
    public boolean requestDevices(RequestDeviceCallback callback) {
        if (support()) {
            this.mRequestDeviceCallback = callback;
            request(new GetDevices(this.requestId));
            return true;
        } else {
            L.e(TAG, "requestDevices() not support requestId:" + requestId + ", supportPhoneControlCar" + supportPhoneControlCar);
            return false;
        }
    }

    public CarDevice getDevice(String did) {
        return mCarDeviceList.get(did);
    }

    /**
     * Duplicate registrations are ignored, so each callback is notified at most once per dispatch.
     */
    public void registerCarDeviceControlCallback(CarDeviceControlCallback cb) {
        if (!this.mCarDeviceControlCallback.contains(cb)) {
            this.mCarDeviceControlCallback.add(cb);
            L.d(TAG, "registerCarDeviceControlCallback() callback: " + cb);
        }
    }

    public void unRegisterCarDeviceControlCallback(CarDeviceControlCallback cb) {
        boolean result = this.mCarDeviceControlCallback.remove(cb);
        L.d(TAG, "unRegisterCarDeviceControlCallback() callback: " + cb + " ret: " + result);
    }

    /**
     * Nothing is returned or reported to the caller here; whether the command goes out is left to
     * addSendCmdIfConnected.
     */
    private void request(ControlRequest request) {
        Application application = MainApplication.getInstance();
        PXCBasePair client = PXCService.getInstance(application).getPXCForCar();
        ECP_P2C_PHONE_CONTROL_CAR command = new ECP_P2C_PHONE_CONTROL_CAR(application);
        command.setControlCarJson(request.toJson());
        client.addSendCmdIfConnected(command);
    }

    /**
     * The outcome arrives asynchronously through onReceiveResp as an invoke-action reply, not as a
     * return value.
     */
    void invokeAction(Action action) {
        if (support()) {
            InvokeAction request = new InvokeAction(requestId);
            request.setAction(action);
            request(request);
        } else {
            L.w(TAG, "invokeAction() not support requestId:" + requestId + ", supportPhoneControlCar" + supportPhoneControlCar);
        }
    }

    /**
     * Replies are dropped when support() fails, when the body is null or empty, or when requestId
     * differs from the current one, which discards replies tied to another channel. Intents other
     * than the two below fall through silently, and malformed JSON is only logged.
     */
    private void onReceiveResp(String response) {
        if (this.support()) {
            try {
                if (response == null || response.length() <= 0) {
                    L.e(TAG, "onReceiveResp() resp: " + response);
                    return;
                }

                JSONObject result = new JSONObject(response);
                String receivedRequestId = result.optString("requestId");
                if (TextUtils.equals(this.requestId, receivedRequestId)) {
                    String intent = result.optString("intent");
                    switch (intent) {
                        case "get-devices":
                            // optJSONArray yields null when devices is absent or not an array,
                            // which onGetDevices logs as an error.
                            JSONArray array = result.optJSONArray("devices");
                            this.onGetDevices(array);
                            break;
                        case "invoke-action":
                            this.onInvokeAction(result);
                            break;
                    }

                } else {
                    L.e(TAG, String.format("onResp() requestId:%s receiveRequestId:%s different", this.requestId, receivedRequestId));
                }
            } catch (JSONException e) {
                L.e(TAG, e);
            }
        }
    }

    private void onGetDevices(final JSONArray deviceArray) {
        // Clearing happens before the array is checked, so an empty or missing devices array
        // leaves the map empty and never notifies mRequestDeviceCallback.
        this.mCarDeviceList.clear();
        if (deviceArray != null && deviceArray.length() > 0) {
            for (int index = 0; index < deviceArray.length(); ++index) {
                JSONObject device = deviceArray.optJSONObject(index);
                if (device != null) {
                    String did = device.optString("did");
                    String name = device.optString("name");
                    JSONArray propertiesArray = device.optJSONArray("properties");
                    List<Property> properties = new ArrayList<>();
                    if (propertiesArray != null && propertiesArray.length() > 0) {
                        for (int j = 0; j < propertiesArray.length(); ++j) {
                            JSONObject property = propertiesArray.optJSONObject(j);
                            if (property != null) {
                                Property parsed = Property.parseJson(property);
                                // parseJson returns null for a property lacking siid or name; that
                                // property is skipped and the device is still added with the
                                // others.
                                if (parsed != null) {
                                    properties.add(parsed);
                                }
                            }
                        }
                    }

                    this.mCarDeviceList.put(did, new CarDevice(did, name, properties, PhoneControlCarManager.this));
                }
            }

            CBThreadPoolExecutor.runOnMainThread(() -> {
                if (mRequestDeviceCallback != null) {
                    // Receives a copy, so a later clear or refill of mCarDeviceList does not
                    // change the map the caller holds.
                    mRequestDeviceCallback.onRequestDeviceList(new HashMap<>(mCarDeviceList));
                    mRequestDeviceCallback = null;
                }
            });

        } else {
            L.e(TAG, "onGetDevicesResp() deviceArray null");
        }
    }

    /**
     * When both keys are present, result wins. A result becomes an onInvokeActionResp call, and an
     * action becomes an onInvokeActionNotify call after the device applies it.
     */
    private void onInvokeAction(JSONObject json) {
        JSONObject result = json.optJSONObject("result");
        JSONObject action = json.optJSONObject("action");
        if (result != null) {
            this.callbackInvokeResult(Result.parseJson(result));
        } else if (action != null) {
            this.callbackInvokeAction(Action.parseJson(action));
        } else {
            L.e(TAG, "onInvokeAction() error json:" + json);
        }
    }

    private void callbackInvokeResult(Result result) {
        if (result == null) {
            L.e(TAG, "onInvokeResult() return because result null");
        } else {
            // Only aiid 0x1001 is accepted. The device must be in the current map and must have a
            // property with that siid; otherwise the result is dropped without a log.
            if (result.getAiid() == 0x1001) {
                int status = result.getStatus();
                String msg = result.getDescription();
                CarDevice device = this.mCarDeviceList.get(result.getDid());
                if (device != null) {
                    Property property = device.getProperty(result.getSiid());
                    if (property != null) {
                        dispatchCallback(this.mCarDeviceControlCallback, (callback) -> {
                                callback.onInvokeActionResp(device, property, new RespMessage(status, msg));
                        });
                    }
                }
            } else {
                L.e(TAG, "onInvokeResult() aiid must == 0x1001" + GsonUtils.toJson(result));
            }
        }
    }

    private void callbackInvokeAction(Action action) {
        if (action == null) {
            L.e(TAG, "onInvokeAction() return because action null");
        } else {
            // Only aiid 0x2000 is accepted. The siid and input go to device.onInvokeAction, and
            // listeners are notified only when that returns a property.
            if (action.getAiid() == 0x2000) {
                List input = action.getIn();
                CarDevice device = this.mCarDeviceList.get(action.getDid());
                if (device != null) {
                    Property property = device.onInvokeAction(action.getSiid(), input);
                    if (property != null) {
                        dispatchCallback(this.mCarDeviceControlCallback, (callback) -> {
                            callback.onInvokeActionNotify(device, property, input);
                        });
                    }
                }
            } else {
                L.e(TAG, "onInvokeAction() aiid must == 0x2000");
            }
        }
    }

    /**
     * The list is copied on the main thread when the post runs, so callbacks registered before
     * then are included and a callback may unregister itself during dispatch. Callbacks run in
     * registration order.
     */
    private static <T> void dispatchCallback(final List<T> callbackList, final PhoneControlCarManager.Dispatcher<T> dispatcher) {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (callbackList.size() > 0) {
                // iterate over a copy so callbacks may unregister themselves
                List<T> callbacks = new ArrayList<>(callbackList);
                Iterator iterator = callbacks.iterator();
                while (iterator.hasNext()) {
                    T callback = (T) iterator.next();
                    dispatcher.callback(callback);
                }
            }
        });
    }

    private interface Dispatcher<T> {
        void callback(T t);
    }
}
