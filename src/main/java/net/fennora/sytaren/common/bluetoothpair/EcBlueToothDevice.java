package net.fennora.sytaren.common.bluetoothpair;

/**
 * The car's Bluetooth (name, MAC, PIN) from its client info, used to pair the phone.
 */
public class EcBlueToothDevice {
    private String name;
    private String mac;
    private String pin;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    @Override
    public String toString() {
        // toString leaves out pin, so logging the device does not print it.
        return "EcBlueToothDevice{" + name + ", " + mac + "}";
    }
}
