/*
 * Describes one Bluetooth accessory as scanned or connected, and carries it between Android
 * components as a Parcelable. Scanning fills type, device, name, address and manufacturer data
 * through the six-argument constructor, while the copy constructor feeds subclasses such as
 * ITPMSDevice. Identity is the address alone, so equals and hashCode ignore type, name and every
 * other field.
 */
package net.fennora.sytaren.bluetooth.bean;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * A Bluetooth accessory as scanned or connected: its kind, address, name and the data its
 * advertisement carries.
 */
public class IDevice implements Parcelable {

    public enum Type {
        NONE,
        WRC1S,
        MINI,
        TPMS,
        HUD,
        DMA
    }

    public Type type = Type.NONE;
    public BluetoothDevice device;
    public String name;
    public String address;
    public UUID uuid;
    public byte battery;
    public String hardware_revision;
    public String software_revision;
    public boolean support_touch = true;
    public boolean connect_from_system = false;
    /**
     * The manufacturer data of the advertisement (6 bytes hold the car's MAC on HUDs).
     */
    public byte[] manufacturerData;

    public IDevice() {
    }

    public IDevice(Type type, BluetoothDevice device, String name, String address, UUID uuid, byte[] manufacturerData) {
        this.type = type;
        this.device = device;
        this.name = name;
        this.address = address;
        this.uuid = uuid;
        this.manufacturerData = manufacturerData;
    }

    /**
     * Field-by-field copy; device, uuid and the manufacturerData array are shared with the source,
     * not duplicated.
     */
    public IDevice(IDevice other) {
        this.type = other.type;
        this.device = other.device;
        this.name = other.name;
        this.address = other.address;
        this.uuid = other.uuid;
        this.battery = other.battery;
        this.hardware_revision = other.hardware_revision;
        this.software_revision = other.software_revision;
        this.support_touch = other.support_touch;
        this.connect_from_system = other.connect_from_system;
        this.manufacturerData = other.manufacturerData;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a change to one side
     * must be made to the other. A type of -1 restores null, and the booleans come back from 1/0
     * ints.
     */
    protected IDevice(Parcel in) {
        int t = in.readInt();
        type = t < 0 ? null : Type.values()[t];
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        name = in.readString();
        address = in.readString();
        uuid = (UUID) in.readSerializable();
        battery = in.readByte();
        hardware_revision = in.readString();
        software_revision = in.readString();
        support_touch = in.readInt() == 1;
        connect_from_system = in.readInt() == 1;
        manufacturerData = in.createByteArray();
    }

    public static final Creator<IDevice> CREATOR = new Creator<IDevice>() {
        @Override
        public IDevice createFromParcel(Parcel in) {
            return new IDevice(in);
        }

        @Override
        public IDevice[] newArray(int size) {
            return new IDevice[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // -1 stands for a null type; any other value is the Type ordinal, which the reading
        // constructor indexes into Type.values().
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeParcelable(device, flags);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeSerializable(uuid);
        dest.writeByte(battery);
        dest.writeString(hardware_revision);
        dest.writeString(software_revision);
        dest.writeInt(support_touch ? 1 : 0);
        dest.writeInt(connect_from_system ? 1 : 0);
        dest.writeByteArray(manufacturerData);
    }

    public String getShowMac() {
        if (address == null) {
            return "MAC";
        }
        // Skips the first six characters, so "AA:BB:CC:DD:EE:FF" shows as "MAC CC:DD:EE:FF"; a
        // null address gives just "MAC".
        return String.format("MAC %s", address.length() > 6 ? address.substring(6) : address);
    }

    public String getShowVersionCode() {
        return String.format("VER %s", software_revision == null ? "" : software_revision);
    }

    public String getJson() {
        // Built by concatenation, so a null field appears as the text null inside its quotes, and
        // type prints as its enum name.
        return "{\"type\":\"" + type + "\",\"name\":\"" + name + "\",\"address\":\"" + address + "\"}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IDevice)) return false;
        IDevice that = (IDevice) o;
        // Two devices with the same address are equal even if they differ in type or name; two
        // with null addresses are equal too.
        return address != null ? address.equals(that.address) : that.address == null;
    }

    @Override
    public int hashCode() {
        return address != null ? address.hashCode() : 0;
    }

    @Override
    public String toString() {
        return getJson();
    }
}
