/*
 * Drives a tyre-pressure sensor unit over Bluetooth LE: it connects, discovers services, enables
 * notifications, then exchanges framed instructs with the device. The connection steps are chained
 * through GATT callbacks, each guarded by a 60-second timeout runnable on a private handler
 * thread, with a 600 ms pause on the main handler before service discovery. Outgoing instructs go
 * into a shared queue and are written one at a time; each verified notification whose action byte
 * is not 0x01 sends the next one, and a checksum failure re-sends the last instruct first.
 * Notifications that pass verification go to TPMSParser, which also builds the instructs and
 * stores phone-side settings. init must run before connectDevice, because it creates the handler
 * and the parser.
 */
package net.fennora.sytaren.bluetooth.ble.tpms;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.List;
import java.util.UUID;

import net.fennora.sytaren.bluetooth.bean.IDevice;
import net.fennora.sytaren.bluetooth.bean.IErrorEvent;
import net.fennora.sytaren.bluetooth.bean.ITPMSDevice;
import net.fennora.sytaren.bluetooth.bean.ITyre;
import net.fennora.sytaren.bluetooth.ble.DevicePresenter;
import net.fennora.sytaren.bluetooth.callback.SafeCallback;
import net.fennora.sytaren.bluetooth.constant.Error;
import net.fennora.sytaren.bluetooth.constant.Toggle;
import net.fennora.sytaren.bluetooth.constant.Unit;
import net.fennora.sytaren.bluetooth.utils.BleUtil;
import net.fennora.sytaren.bluetooth.utils.ConcurrentLinkedList;
import net.fennora.sytaren.bluetooth.utils.LogHelper;
import net.fennora.sytaren.bluetooth.utils.TPMSUtil;

public class TPMSPresenter extends DevicePresenter implements TPMSConstants {

    private final static String TAG = "TPMSPresenter";

    /**
     * Runs on the HandlerThread started in init, so timeouts and delayed writes never run on the
     * main thread.
     */
    private Handler mHandler;
    private TPMSParser mParser;
    /**
     * A single reused runnable whose error code is swapped by setError before each post, so at
     * most one timeout is pending at a time.
     */
    private TimeOutRunnable mTimeOutRunnable;

    private BluetoothGattCharacteristic mNotifyCharacteristic;
    private BluetoothGattCharacteristic mWriteCharacteristic;

    /**
     * The last instruct actually written to the device, kept so writeAgain can put it back at the
     * head of the queue after a checksum failure.
     */
    private Instruct mCurrentWriteInstruct;
    /**
     * Pending outgoing instructs, shared by public callers, GATT callback threads and the handler
     * thread; write drains it one item per call.
     */
    private final ConcurrentLinkedList<Instruct> INSTRUCT_QUEEN = new ConcurrentLinkedList<>();


    /**
     * Must be called once before any other method: mHandler, mParser and mTimeOutRunnable stay
     * null until then.
     */
    public void init(final Context mContext, final SafeCallback mCallback) {
        super.mContext = mContext;
        super.mCallback = mCallback;
        mTimeOutRunnable = new TimeOutRunnable();
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        mParser = new TPMSParser(mCallback);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    public void connectDevice(final IDevice device) {
        // When Bluetooth is off, the tpms callback gets BLUETOOTH_DISABLE and no connection is
        // attempted.
        if (BleUtil.isBluetoothEnabled()) {
            // Closing the old GATT first keeps a stale connection from delivering callbacks into
            // mGattCallback for the new device.
            if (mGatt != null) {
                safeCloseGatt(mGatt);
                mGatt = null;
            }
            // If mMainHandler is null the request is dropped silently, with no error callback.
            if (mMainHandler != null)
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogHelper.d(TAG, "connectTPMSDevice:" + device.getJson());
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        BluetoothDevice btDevice = bluetoothAdapter.getRemoteDevice(device.address);
                        mConnectingDevice = device;
                        if (mGatt != null)
                            safeCloseGatt(mGatt);
                        // autoConnect is false, so Android makes one direct attempt instead of
                        // waiting for the device to come into range.
                        mGatt = btDevice.connectGatt(mContext, false, mGattCallback);
                        // Removing before posting keeps only one timeout pending; if the
                        // connection state does not change within 60000 ms, the runnable fires
                        // with ERROR_CONNECT_TIME_OUT.
                        mHandler.removeCallbacks(mTimeOutRunnable);
                        mHandler.postDelayed(mTimeOutRunnable.setError(Error.ERROR_CONNECT_TIME_OUT), 60000L);
                    }
                });
        } else mCallback.tpms().onError(new IErrorEvent(Error.BLUETOOTH_DISABLE));
    }

    @Override
    protected void onSafeError(IErrorEvent errorEvent) {
        // Disconnects before reporting, so the caller sees the error only after the GATT has been
        // torn down.
        disconnect(false);
        mCallback.tpms().onError(errorEvent);
    }

    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogHelper.d(TAG, "onTPMSConnectionStateChange()->status:" + status + " newState:" + newState);
            // Any state change, success or failure, ends the pending connect timeout.
            mHandler.removeCallbacks(mTimeOutRunnable);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        if (mMainHandler != null) {
                            // Service discovery is delayed by 600 ms on the main handler after the
                            // link comes up; mGatt is checked again inside because a disconnect
                            // may have cleared it in the meantime.
                            mMainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mGatt == null) {
                                        onSafeError(new IErrorEvent(Error.ERROR_GATT_NULL));
                                    } else {
                                        mGatt.discoverServices();
                                        LogHelper.d(TAG, "discoverServices()");
                                        mHandler.removeCallbacks(mTimeOutRunnable);
                                        // Starts a fresh 60-second timeout that
                                        // onServicesDiscovered removes.
                                        mHandler.postDelayed(mTimeOutRunnable.setError(Error.ERROR_DISCOVER_SERVICE_TIME_OUT), 60000L);
                                    }
                                }
                            }, 600);
                        }
                    } else {
                        // A CONNECTED state with a non-success status is reported with the raw
                        // GATT status as the error code.
                        onSafeError(new IErrorEvent(status));
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // Releases the GATT before notifying, and getITPMSDevice then returns a copy
                    // of the connected device, or the connecting one if the link never finished.
                    releaseGatt();
                    mCallback.tpms().onDeviceDisconnected(getITPMSDevice(), status);
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogHelper.d(TAG, "onTPMSServicesDiscovered()->status:" + status);
            mHandler.removeCallbacks(mTimeOutRunnable);
            // A copy of the connecting device is taken first, so what is handed to callbacks is
            // separate from the stored field.
            ITPMSDevice connectingDevice = new ITPMSDevice((ITPMSDevice) mConnectingDevice);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onSafeError(new IErrorEvent(status));
            } else {
                if (mGatt != null) {
                    // Fills mNotifyCharacteristic, mWriteCharacteristic, the device-info read
                    // queue and the two initial query instructs before notifications are enabled.
                    parseGattServices(mGatt.getServices());
                }
                // Steps run in order: mark connected, apply stored phone settings, tell the
                // listener, then schedule the first queued instruct 600 ms later.
                if (registerNotification(true)) {
                    onConnected(connectingDevice);
                    LogHelper.d(TAG, "tpms name :" + connectingDevice.name);
                    setDeviceSettings();
                    mCallback.tpms().onDeviceConnected(connectingDevice);
                    queryDeviceInfo();
                } else {
                    onSafeError(new IErrorEvent(Error.ERROR_REGISTER_NOTIFY));
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                UUID characteristicUuid = characteristic.getUuid();
                byte[] data = characteristic.getValue();
                // Reads that come in before onConnected has set mConnectedDevice, or that carry no
                // data, are only logged.
                if (mConnectedDevice != null && data != null && data.length > 0) {
                    // Device-information reads are only logged; each completed read starts the
                    // next one from mDeviceInfoQueue, so reads go one at a time until the queue is
                    // empty.
                    if (LIST_DEVICE_CHARACTERISTIC_INFORMATION.contains(characteristicUuid)) {
                        if (characteristicUuid.equals(CHARACTERISTIC_UUID_BATTERY)) {
                            LogHelper.d(TAG, String.format("onCharacteristicRead()->>battery:%s", TPMSUtil.bytesToHexString(data)));
                        } else if (characteristicUuid.equals(CHARACTERISTIC_UUID_DEVICE_NAME)) {
                            LogHelper.d(TAG, String.format("onCharacteristicRead()->>name:%s", TPMSUtil.bytesToHexString(data)));
                        } else if (characteristicUuid.equals(CHARACTERISTIC_UUID_FIRMWARE_REVISION)) {
                            LogHelper.d(TAG, String.format("onCharacteristicRead()->>firmware_revision:%s", TPMSUtil.bytesToHexString(data)));
                        } else if (characteristicUuid.equals(CHARACTERISTIC_UUID_MANUFACTURER_NAME)) {
                            LogHelper.d(TAG, String.format("onCharacteristicRead()->>manufacturer_name:%s", TPMSUtil.bytesToHexString(data)));
                        }
                        if (mDeviceInfoQueue.isEmpty()) {
                            return;
                        }
                        if (mGatt != null)
                            mGatt.readCharacteristic(mDeviceInfoQueue.remove());
                    } else {
                        LogHelper.d(TAG, "onCharacteristicRead()->value:[" + TPMSUtil.getBytesHexString(data) + "] string:" + TPMSUtil.bytesToHexString(data));
                        // Any other characteristic read is passed to the parser unverified, unlike
                        // notifications.
                        mParser.parse(data);
                    }
                } else LogHelper.e(TAG, "mConnectedDevice:" + mConnectedDevice);
            } else LogHelper.e(TAG, "status:" + status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            UUID uuid = characteristic.getUuid();
            byte[] data = characteristic.getValue();
            // Only non-empty values from the notify characteristic are handled; everything else is
            // ignored.
            if (data != null && data.length > 0 && CHARACTERISTIC_UUID_NOTIFY.equals(uuid))
                try {
                    data = verify(data);
                    if (data != null && data.length > 0) {
                        // Index 2 of the verified frame is the action byte; for every action other
                        // than 0x01 the reply paces the queue by sending the next instruct.
                        if (data[2] != 0x01) {
                            write();
                        }
                        //验证成功后去解析
                        mParser.parse(characteristic.getValue());
                    }
                } catch (ValueIllegalException e) {
                    // A frame that fails header, length or checksum checks is not parsed.
                    LogHelper.e(TAG, e);
                    //如果校验失败，指令再来
                    writeAgain();
                }
        }
    };

    @Override
    public void onConnected(IDevice connectedDevice) {
        super.onConnected(connectedDevice);
        // The parser gets the connected device only after the superclass has set mConnectedDevice.
        mParser.onConnected((ITPMSDevice) mConnectedDevice);
    }

    @Override
    public void releaseGatt(int status) {
        super.releaseGatt(status);
        // The parser is told of the disconnect after the superclass has released the GATT.
        mParser.onDisconnected();
    }

    /**
     * Scans every discovered service for the battery, notify, write and firmware-revision
     * characteristics; the first three stop at the first match, while the firmware loop keeps the
     * last match.
     */
    private void parseGattServices(List<BluetoothGattService> gattServices) {
        BluetoothGattCharacteristic battery = null;
        BluetoothGattCharacteristic version = null;
        for (BluetoothGattService service : gattServices) {
            UUID serviceUuid = service.getUuid();
            LogHelper.d(TAG, "serviceUuid:" + serviceUuid);
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            LogHelper.d(TAG, "characteristicSize:" + characteristics.size());
            if (SERVICE_UUID_BATTERY.equals(serviceUuid)) {
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    UUID characteristicUuid = characteristic.getUuid();
                    if (CHARACTERISTIC_UUID_BATTERY.equals(characteristicUuid)) {
                        battery = characteristic;
                        break;
                    }
                }
            } else if (SERVICE_UUID_NOTIFY.equals(serviceUuid)) {
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    UUID characteristicUuid = characteristic.getUuid();
                    if (CHARACTERISTIC_UUID_NOTIFY.equals(characteristicUuid)) {
                        mNotifyCharacteristic = characteristic;
                        break;
                    }
                }
            } else if (SERVICE_UUID_WRITE.equals(serviceUuid)) {
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    UUID characteristicUuid = characteristic.getUuid();
                    if (CHARACTERISTIC_UUID_WRITE.equals(characteristicUuid)) {
                        // WRITE_TYPE_DEFAULT asks for a write with response, so each instruct
                        // write is acknowledged at the GATT level.
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        mWriteCharacteristic = characteristic;
                        break;
                    }
                }
            } else if (SERVICE_UUID_INFORMATION.equals(serviceUuid)) {
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    UUID characteristicUuid = characteristic.getUuid();
                    if (CHARACTERISTIC_UUID_FIRMWARE_REVISION.equals(characteristicUuid)) {
                        version = characteristic;
                    }
                }
            }
        }
        // Battery is read before firmware revision; a characteristic that was not found is left
        // out rather than queued as null.
        mDeviceInfoQueue.clear();
        if (battery != null) {
            mDeviceInfoQueue.add(battery);
        }
        if (version != null) {
            mDeviceInfoQueue.add(version);
        }
        // Any instructs left from an earlier connection are dropped, so every new connection
        // starts by querying tyre ids and then settings.
        INSTRUCT_QUEEN.clear();
        INSTRUCT_QUEEN.add(mParser.getQueryIdInstruct());
        INSTRUCT_QUEEN.add(mParser.getQuerySettingInstruct());
    }

    private boolean registerNotification(boolean enable) {
        try {
            if (mGatt != null && mNotifyCharacteristic != null) {
                // The permissions bit field is what gets tested against PROPERTY_NOTIFY here.
                int characteristicProperties = mNotifyCharacteristic.getPermissions();
                if ((characteristicProperties | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    boolean characteristicNotification = mGatt.setCharacteristicNotification(mNotifyCharacteristic, enable);
                    // Enabling notifications needs both the local setCharacteristicNotification
                    // call and a write of the client configuration descriptor; a missing
                    // descriptor gives a NullPointerException, which is caught below and reported
                    // as false.
                    BluetoothGattDescriptor descriptor = mNotifyCharacteristic.getDescriptor(DESCRIPTOR_UUID);
                    boolean descriptorSet = descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    boolean writeDescriptor = mGatt.writeDescriptor(descriptor);
                    // True only if all three steps report success; onServicesDiscovered treats
                    // false as ERROR_REGISTER_NOTIFY.
                    return writeDescriptor && descriptorSet && characteristicNotification;
                }
            }
        } catch (NullPointerException e) {
            LogHelper.e(TAG, e);
        }
        return false;
    }

    /**
     * Starts the device-info read chain 600 ms later; onCharacteristicRead then reads the
     * remaining entries one after another.
     */
    private void readDeviceInfo() {
        if (mDeviceInfoQueue.isEmpty()) return;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mConnectedDevice != null && mGatt != null)
                    mGatt.readCharacteristic(mDeviceInfoQueue.remove());
            }
        }, 600);
    }

    /**
     * 查询设备信息 tyre id
     */
    private void queryDeviceInfo() {
        // Sends only the head of the queue; the rest follow as the device answers each one in
        // onCharacteristicChanged.
        if (INSTRUCT_QUEEN.isEmpty()) return;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                write();
            }
        }, 600);
    }

    /**
     * Returns a copy, preferring the connected device over the connecting one, and null when
     * neither is set.
     */
    private ITPMSDevice getITPMSDevice() {
        if (mConnectedDevice == null) {
            return mConnectingDevice == null ? null : new ITPMSDevice((ITPMSDevice) mConnectingDevice);
        } else {
            return new ITPMSDevice((ITPMSDevice) mConnectedDevice);
        }
    }

    /**
     * 设置设备
     */
    private void setDeviceSettings() {
        // The alarm sound, vibration and pressure unit values come from the parser's per-context
        // storage, not from the device.
        if (mConnectedDevice != null) {
            ITPMSDevice connectedDevice = (ITPMSDevice) mConnectedDevice;
            connectedDevice.setPhoneAlarmSound(mParser.getAlarmSound(mContext));
            connectedDevice.setPhoneAlarmVibration(mParser.getAlarmVibration(mContext));
            connectedDevice.setPressureUnit(mParser.getPressureUnit(mContext));
        }
    }

    /**
     * 查询tyre id
     */
    public void queryTyreId() {
        // Appended behind anything already queued; the write call sends whatever is at the head,
        // which may be an earlier instruct.
        INSTRUCT_QUEEN.add(mParser.getQueryIdInstruct());
        this.write();
    }

    /**
     * 查询设置
     */
    public void querySetting() {
        INSTRUCT_QUEEN.add(mParser.getQuerySettingInstruct());
        this.write();
    }

    /**
     * Phone-side setting only: it is stored through the parser and mirrored in the device
     * settings, and no instruct goes to the hardware.
     */
    public void setAlarmSound(boolean isOpen) {
        if (mConnectedDevice == null) {
            mCallback.tpms().onDeviceNoConnected();
            return;
        }
        mParser.setAlarmSound(mContext, isOpen);
        ITPMSDevice connectedDevice = (ITPMSDevice) mConnectedDevice;
        connectedDevice.getSettings().phoneAlarmSound = isOpen ? Toggle.OPEN : Toggle.CLOSE;
        mCallback.tpms().onTyreDataChanged(connectedDevice);
    }

    public void setAlarmVibration(boolean isOpen) {
        if (mConnectedDevice == null) {
            mCallback.tpms().onDeviceNoConnected();
            return;
        }
        mParser.setAlarmVibration(mContext, isOpen);
        if (mConnectedDevice != null) {
            ITPMSDevice connectedDevice = (ITPMSDevice) mConnectedDevice;
            connectedDevice.getSettings().phoneAlarmVibration = isOpen ? Toggle.OPEN : Toggle.CLOSE;
            mCallback.tpms().onTyreDataChanged(connectedDevice);
        }
    }


    /**
     * Unlike setAlarmSound, this sends an instruct to the device itself; the device's answer is
     * handled by the parser.
     */
    public void setObdAlarmSound(boolean isOpen) {
        if (mConnectedDevice == null) {
            mCallback.tpms().onDeviceNoConnected();
            return;
        }
        if (isOpen) {
            INSTRUCT_QUEEN.add(mParser.getVoiceAlarmOpenInstruct());
        } else {
            INSTRUCT_QUEEN.add(mParser.getVoiceAlarmCloseInstruct());
        }
        this.write();
    }

    /**
     * 改变压力单位
     *
     * @param unit 压力单位
     *             see {@link Unit}
     */
    public void changePressureUnit(int unit) {
        if (mConnectedDevice == null) {
            mCallback.tpms().onDeviceNoConnected();
            return;
        }
        mParser.setPressureUnit(mContext, unit);
        if (mConnectedDevice != null) {
            ITPMSDevice connectedDevice = (ITPMSDevice) mConnectedDevice;
            connectedDevice.getSettings().pressureUnit = Unit.getUnit(unit);
            mCallback.tpms().onTyreDataChanged(connectedDevice);
        }
    }

    /**
     * 改变高压阈值
     *
     * @param value newValue
     */
    public void changeHighPressureThreshold(int value) {
        if (mConnectedDevice == null) {
            mCallback.tpms().onDeviceNoConnected();
            return;
        }
        // The int is narrowed to one byte, so only its low 8 bits are sent: 300 becomes 44 and 255
        // becomes -1.
        INSTRUCT_QUEEN.add(mParser.getChangeHighPressureThresholdInstruct((byte) value));
        this.write();
    }

    /**
     * 改变低压阈值
     *
     * @param value newValue
     */
    public void changeLowPressureThreshold(int value) {
        if (mConnectedDevice == null) {
            mCallback.tpms().onDeviceNoConnected();
            return;
        }
        INSTRUCT_QUEEN.add(mParser.getChangeLowPressureThresholdInstruct((byte) value));
        this.write();
    }

    /**
     * 改变温度阈值
     *
     * @param value newValue
     */
    public void changeTemperatureThreshold(int value) {
        if (mConnectedDevice == null) {
            mCallback.tpms().onDeviceNoConnected();
            return;
        }
        INSTRUCT_QUEEN.add(mParser.getChangeTemperatureThresholdInstruct((byte) value));
        this.write();
    }

    public void changeTyre(ITyre oldTyre, ITyre newTyre) {
        if (mConnectedDevice == null) {
            mCallback.tpms().onDeviceNoConnected();
            return;
        }
        // The tyre-id query is queued after the change, so the ids are read back from the device
        // once it has answered the change.
        INSTRUCT_QUEEN.add(mParser.getChangeTyreInstruct(oldTyre, newTyre));
        INSTRUCT_QUEEN.add(mParser.getQueryIdInstruct());
        this.write();
    }

    public void autoStudyTyre(ITyre tyre) {
        if (mConnectedDevice == null) {
            mCallback.tpms().onDeviceNoConnected();
            return;
        }
        INSTRUCT_QUEEN.add(mParser.getAutoStudyInstruct(tyre));
        this.write();
    }

    public void cancelAutoStudyTyre(ITyre tyre) {
        if (mConnectedDevice == null) {
            mCallback.tpms().onDeviceNoConnected();
            return;
        }
        INSTRUCT_QUEEN.add(mParser.getCancelAutoStudyInstruct(tyre));
        this.write();
    }

    /**
     * Does not check mConnectedDevice first; if there is no usable GATT, write does not send.
     */
    private void studyPair(ITyre tyre) {
        INSTRUCT_QUEEN.add(mParser.getStudyPairInstruct(tyre));
        this.write();
    }

    /**
     * 重置默认
     */
    public void resetDefault() {
        if (mConnectedDevice == null) {
            mCallback.tpms().onDeviceNoConnected();
            return;
        }
        ITPMSDevice connectedDevice = (ITPMSDevice) mConnectedDevice;
        // The unit is reset locally to BAR, and the three threshold instructs are queued high, low
        // and temperature in that order, each sent after the device answers the one before.
        mParser.setPressureUnit(mContext, Unit.BAR.value);
        connectedDevice.getSettings().pressureUnit = Unit.BAR;
        INSTRUCT_QUEEN.add(mParser.getChangeHighPressureThresholdInstruct((byte) 30));
        INSTRUCT_QUEEN.add(mParser.getChangeLowPressureThresholdInstruct((byte) 20));
        INSTRUCT_QUEEN.add(mParser.getChangeTemperatureThresholdInstruct((byte) 70));
        this.write();
    }

    /**
     * Takes one instruct from the head of the queue and starts an asynchronous GATT write; nothing
     * waits for completion here, and the next call comes from a device notification.
     */
    private void write() {
        if (!INSTRUCT_QUEEN.isEmpty()) {
            Instruct instruct = INSTRUCT_QUEEN.poll();
            if (mGatt != null && mWriteCharacteristic != null && instruct != null) {
                LogHelper.d(TAG, "APP-TPMS:->" + instruct.action.describe + " [" + TPMSUtil.getBytesHexString(instruct.value) + "]");
                mWriteCharacteristic.setValue(instruct.value);
                mGatt.writeCharacteristic(mWriteCharacteristic);
                // Recorded only after the write is issued, so writeAgain retries what was last
                // handed to the GATT.
                mCurrentWriteInstruct = instruct;
            }
        }
    }

    /**
     * 写入指令到硬件  如果校验失败 将当前指令再次发送
     */
    private void writeAgain() {
        if (mCurrentWriteInstruct != null) {
            // addFirst puts the retry ahead of every queued instruct, so the order of later
            // instructs is kept.
            INSTRUCT_QUEEN.addFirst(mCurrentWriteInstruct);
            this.write();
        }
    }

    /**
     * 验证指令
     *
     * @param bytes 硬件返回值
     * @return 头两位与数据内容合并后的数组 可以使用下标2来获取action
     * @throws ValueIllegalException 头部、帧长度或校验位不正确时
     */
    private static byte[] verify(byte[] bytes) throws ValueIllegalException {
        // Frame layout: a 0xFC head, a length byte N, then N content bytes whose last byte is the
        // checksum; bytes beyond 2 + N are ignored.
        LogHelper.d(TAG, "TPMS-APP:->[" + TPMSUtil.getBytesHexString(bytes) + "]");
        byte head = bytes[0];
        if (head != (byte) 0xFC) {
            throw new ValueIllegalException("head format error:" + TPMSUtil.byteToHexString(bytes[0]));
        }

        byte frameLength = 0;
        byte[] data_contents;
        try {
            frameLength = bytes[1];
            // A negative length byte fails on the array allocation, and a frame shorter than 2 + N
            // fails in arraycopy; both are turned into ValueIllegalException.
            data_contents = new byte[frameLength];
            System.arraycopy(bytes, 2, data_contents, 0, frameLength);
        } catch (Exception e) {
            LogHelper.e(TAG, e);
            throw new ValueIllegalException("frameLength error:" + frameLength);
        }

        // The checksum is the XOR of head, length and every content byte except the last; for FC
        // 02 05 FB it is FC ^ 02 ^ 05 = FB, which matches the last byte, so the frame passes.
        byte verify = (byte) (head ^ frameLength);
        int length = data_contents.length - 1;
        for (int index = 0; index < length; index++) {
            verify = (byte) (verify ^ data_contents[index]);
        }

        byte sourceVerify = data_contents[data_contents.length - 1];
        byte calculateVerify = verify;
        if (sourceVerify != calculateVerify) {
            throw new ValueIllegalException("verify error sourceVerify:" + sourceVerify + " calculateVerify:" + calculateVerify);
        }
        // For that example the result is FC 02 05 FB, so index 2 holds 05 and
        // onCharacteristicChanged sends the next instruct.
        byte[] header = new byte[]{head, frameLength};
        return TPMSParser.mergeBytes(header, data_contents);
    }
}
