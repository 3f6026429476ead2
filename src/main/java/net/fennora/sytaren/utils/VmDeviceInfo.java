/*
 * Immutable, package-private holder of seven phone details, set once in the constructor and read
 * directly through its fields.
 */
package net.fennora.sytaren.utils;

/**
 * 上报给服务器评估虚拟机等级的手机信息
 */
class VmDeviceInfo {
    final String name;
    final String brand;
    final String model;
    final String chip;
    final String os;
    final String osVersion;
    final long memory;

    VmDeviceInfo(String name, String brand, String model, String chip, String os, String osVersion, long memory) {
        this.name = name;
        this.brand = brand;
        this.model = model;
        this.chip = chip;
        this.os = os;
        this.osVersion = osVersion;
        this.memory = memory;
    }
}
