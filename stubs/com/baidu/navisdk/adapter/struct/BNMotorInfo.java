// Stand-in for the Baidu navigation SDK (not served): the motorcycle a route is planned for.
package com.baidu.navisdk.adapter.struct;

public class BNMotorInfo {
    public final String plate;
    public final int plateType;
    public final int motorType;
    public final String displacement;

    BNMotorInfo(String plate, int plateType, int motorType, String displacement) {
        this.plate = plate;
        this.plateType = plateType;
        this.motorType = motorType;
        this.displacement = displacement;
    }

    public static class Builder {
        private String plate = "";
        private int plateType;
        private int motorType = -1;
        private String displacement = "0";

        public Builder plate(String plate) {
            this.plate = plate;
            return this;
        }

        public Builder plateType(int plateType) {
            this.plateType = plateType;
            return this;
        }

        public Builder motorType(int motorType) {
            this.motorType = motorType;
            return this;
        }

        public Builder displacement(String displacement) {
            this.displacement = displacement;
            return this;
        }

        public BNMotorInfo build() {
            return new BNMotorInfo(plate, plateType, motorType, displacement);
        }
    }
}
