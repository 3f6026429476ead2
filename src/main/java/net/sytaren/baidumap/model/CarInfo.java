/*
 * Immutable plate number and power type, plus a mutable motorcycleCC field; equality and hashing
 * cover all three.
 */
package net.sytaren.baidumap.model;

import java.util.Objects;

public final class CarInfo {
    public final String carNum;
    public final int carPowerType;
    public int motorcycleCC;

    /**
     * The no-arg form gives a null plate and power type -1; the one-arg form below uses 0.
     */
    public CarInfo() {
        this(null, -1);
    }

    public CarInfo(String carNum) {
        this(carNum, 0);
    }

    public CarInfo(String carNum, int carPowerType) {
        this.carNum = carNum;
        this.carPowerType = carPowerType;
    }

    public int getMotorcycleCC() {
        return motorcycleCC;
    }

    public void setMotorcycleCC(int motorcycleCC) {
        this.motorcycleCC = motorcycleCC;
    }

    /**
     * motorcycleCC is mutable yet used here and in hashCode, so changing it on an object already
     * used as a hash key changes its hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CarInfo carInfo = (CarInfo) o;
        return carPowerType == carInfo.carPowerType && motorcycleCC == carInfo.motorcycleCC && Objects.equals(carNum, carInfo.carNum);
    }

    @Override
    public int hashCode() {
        return Objects.hash(carNum, carPowerType, motorcycleCC);
    }
}
