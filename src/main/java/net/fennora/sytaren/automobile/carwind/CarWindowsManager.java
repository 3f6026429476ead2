/*
 * Keeps four slots, sunroof, left window, right window and trunk, as parallel arrays indexed by
 * TOP to TRUNK, filled from the device list of the phone-to-car channel. Devices are requested
 * only from addListener, so until a list arrives every Setting setter does nothing. State changes
 * only in updateFromData, and listeners are called on the thread that delivered the car's message.
 */
package net.fennora.sytaren.automobile.carwind;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fennora.sytaren.common.control.CarDevice;
import net.fennora.sytaren.common.control.CarDeviceControlCallback;
import net.fennora.sytaren.common.control.PhoneControlCarManager;
import net.fennora.sytaren.common.control.RequestDeviceCallback;
import net.fennora.sytaren.common.control.bean.Property;
import net.fennora.sytaren.common.control.bean.RespMessage;
import net.fennora.sytaren.sdk_communication.EcSdkManager;

/**
 * 天窗、左右车窗与后备箱（1 打开，0 关闭），通过手机控车通道（PhoneControlCarManager）控制。
 * 车机设备中名称含“天窗”“左…窗”“右…窗”“后备箱”的属性即对应项；getSetting() 发出控制，
 * 车机确认（状态 0）或主动上报后更新状态并通知监听者。
 */
public class CarWindowsManager implements RequestDeviceCallback, CarDeviceControlCallback {
    private static final int TOP = 0;
    private static final int LEFT = 1;
    private static final int RIGHT = 2;
    private static final int TRUNK = 3;
    private static final CarWindowsManager INSTANCE = new CarWindowsManager();
    private final CopyOnWriteArrayList<ICarWindListener> listeners = new CopyOnWriteArrayList<>();
    private final Setting setting = new Setting();
    /**
     * Last known state per slot; it starts at 0, so a first report of 0 matches and notifies no
     * one.
     */
    private final int[] types = new int[4];
    /**
     * The device and property that the last device list gave each slot; a slot left null cannot be
     * controlled.
     */
    private final CarDevice[] devices = new CarDevice[4];
    private final Property[] properties = new Property[4];
    /**
     * The value control sent for each slot, awaiting the car's reply; a second request before the
     * reply replaces it.
     */
    private final Integer[] pending = new Integer[4];
    private boolean registered;

    private CarWindowsManager() {
    }

    public static CarWindowsManager getInstance() {
        return INSTANCE;
    }

    public Setting getSetting() {
        return setting;
    }

    public int getTopType() {
        return types[TOP];
    }

    public int getLeftType() {
        return types[LEFT];
    }

    public int getRightType() {
        return types[RIGHT];
    }

    public int getCarTrunkType() {
        return types[TRUNK];
    }

    /**
     * The first listener registers with the control channel and asks the car for its devices.
     */
    public synchronized void addListener(ICarWindListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
        // Without a manager the listener is kept but nothing is requested; a later addListener
        // call tries again.
        PhoneControlCarManager manager = EcSdkManager.getPhoneControlCarManager();
        if (manager != null) {
            if (!registered) {
                registered = true;
                manager.registerCarDeviceControlCallback(this);
            }
            manager.requestDevices(this);
        }
    }

    public void removeListener(ICarWindListener listener) {
        listeners.remove(listener);
    }

    private static int slotOf(String name) {
        if (name == null) {
            return -1;
        }
        // The checks run in this order, so a name with both "天窗" and "左" goes to the sunroof, and
        // trunk names are matched before window names.
        if (name.contains("天窗")) {
            return TOP;
        }
        if (name.contains("后备箱") || name.contains("尾门")) {
            return TRUNK;
        }
        if (name.contains("窗") && name.contains("左")) {
            return LEFT;
        }
        if (name.contains("窗") && name.contains("右")) {
            return RIGHT;
        }
        return -1;
    }

    @Override
    public synchronized void onRequestDeviceList(Map<String, CarDevice> carDevices) {
        // Slots are emptied first, so a property missing from the new list can no longer be
        // controlled; the states in types are kept.
        for (int i = 0; i < 4; i++) {
            devices[i] = null;
            properties[i] = null;
        }
        for (CarDevice device : carDevices.values()) {
            for (Property property : device.getProperties()) {
                int slot = slotOf(property.getName());
                // Only the first matching property for each slot is used; later matches are
                // ignored.
                if (slot >= 0 && properties[slot] == null) {
                    devices[slot] = device;
                    properties[slot] = property;
                    updateFromData(slot, property.getData());
                }
            }
        }
    }

    @Override
    public void onInvokeActionResp(CarDevice device, Property property, RespMessage message) {
        int slot = property == null ? -1 : slotOf(property.getName());
        if (slot < 0) {
            return;
        }
        Integer requested;
        // The pending value is taken and cleared under the lock whatever the outcome, so a failed
        // reply leaves no stale request behind.
        synchronized (this) {
            requested = pending[slot];
            pending[slot] = null;
        }
        // The state changes only when the car answers with status 0 to a value this class sent;
        // any other status leaves the state as it was.
        if (message != null && message.getStatus() == 0 && requested != null) {
            updateFromData(slot, Collections.singletonList(requested));
        }
    }

    @Override
    public void onInvokeActionNotify(CarDevice device, Property property, List input) {
        if (property != null) {
            // An unknown property name gives slot -1, which updateFromData ignores.
            updateFromData(slotOf(property.getName()), input);
        }
    }

    private void updateFromData(int slot, List<?> data) {
        // Only a non-empty list whose first item is a Number is read, e.g. [1] is taken while
        // ["1"] is ignored.
        if (slot < 0 || data == null || data.isEmpty() || !(data.get(0) instanceof Number)) {
            return;
        }
        int type = ((Number) data.get(0)).intValue();
        // Compares and stores under the lock; listeners are called only after the lock is
        // released.
        synchronized (this) {
            if (types[slot] == type) {
                return;
            }
            types[slot] = type;
        }
        for (ICarWindListener listener : listeners) {
            switch (slot) {
                case TOP:
                    listener.onTopType(type);
                    break;
                case LEFT:
                    listener.onLeftType(type);
                    break;
                case RIGHT:
                    listener.onRightType(type);
                    break;
                default:
                    listener.onCarTrunkType(type);
                    break;
            }
        }
    }

    private void control(int slot, int type) {
        CarDevice device;
        Property property;
        synchronized (this) {
            device = devices[slot];
            property = properties[slot];
        }
        if (device != null && property != null) {
            synchronized (this) {
                // Recorded before the call, so a reply that arrives quickly still finds it.
                pending[slot] = type;
            }
            device.invokeAction(property.getSiid(), Collections.singletonList(type));
        }
    }

    /**
     * 请求车窗/后备箱的目标状态；车机确认后状态才改变
     */
    public class Setting {
        public int getTopWindType() {
            return types[TOP];
        }

        public void setTopWindType(int type) {
            control(TOP, type);
        }

        public int getLeftWindType() {
            return types[LEFT];
        }

        public void setLeftWindType(int type) {
            control(LEFT, type);
        }

        public int getRightWindType() {
            return types[RIGHT];
        }

        public void setRightWindType(int type) {
            control(RIGHT, type);
        }

        public int getCarTrunkType() {
            return types[TRUNK];
        }

        public void setCarTrunkType(int type) {
            control(TRUNK, type);
        }
    }
}
