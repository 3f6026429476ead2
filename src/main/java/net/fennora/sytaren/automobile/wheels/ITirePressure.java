/*
 * Read side of the tyre data: four Tire holders whose package-private set is the only way to
 * change them.
 */
package net.fennora.sytaren.automobile.wheels;

/**
 * 四个轮胎的胎压（value 以 0.1 bar 为单位）
 */
public interface ITirePressure {

    Tire getFrontLeft();

    Tire getFrontRight();

    Tire getRearLeft();

    Tire getRearRight();

    class Tire {
        private volatile int value;
        private volatile boolean warning;

        public int getValue() {
            return value;
        }

        public boolean isWarning() {
            return warning;
        }

        /**
         * Reports whether either field changed, which the manager uses to skip notifying on
         * repeats.
         */
        boolean set(int value, boolean warning) {
            boolean changed = this.value != value || this.warning != warning;
            this.value = value;
            this.warning = warning;
            return changed;
        }
    }
}
