/*
 * Singleton that owns the four Tire objects. Its package-private update methods, reached through
 * TirePressureUpdate, store a new reading and notify listeners only when set reports a change.
 * Listeners receive no values and read each tyre back through the getters.
 */
package net.fennora.sytaren.automobile.wheels;

import net.fennora.sytaren.event.ListenerImp;

/**
 * 胎压数据与变化通知
 */
public class TirePressureManager extends ListenerImp<TirePressureManager.ChangeListener> implements ITirePressure {
    private static final TirePressureManager INSTANCE = new TirePressureManager();
    private final Tire frontLeft = new Tire();
    private final Tire frontRight = new Tire();
    private final Tire rearLeft = new Tire();
    private final Tire rearRight = new Tire();

    private TirePressureManager() {
    }

    public static TirePressureManager getInstance() {
        return INSTANCE;
    }

    @Override
    public Tire getFrontLeft() {
        return frontLeft;
    }

    @Override
    public Tire getFrontRight() {
        return frontRight;
    }

    @Override
    public Tire getRearLeft() {
        return rearLeft;
    }

    @Override
    public Tire getRearRight() {
        return rearRight;
    }

    void updateFrontLeft(int value, boolean warning) {
        if (frontLeft.set(value, warning)) {
            // This notifyAll takes a method reference and comes from ListenerImp, not
            // Object.notifyAll; e.g. writing 24, false twice notifies only the first time.
            notifyAll(ChangeListener::onFrontLeftChange);
        }
    }

    void updateFrontRight(int value, boolean warning) {
        if (frontRight.set(value, warning)) {
            notifyAll(ChangeListener::onFrontRightChange);
        }
    }

    void updateRearLeft(int value, boolean warning) {
        if (rearLeft.set(value, warning)) {
            notifyAll(ChangeListener::onRearLeftChange);
        }
    }

    void updateRearRight(int value, boolean warning) {
        if (rearRight.set(value, warning)) {
            notifyAll(ChangeListener::onRearRightChange);
        }
    }

    /**
     * Each callback carries no data; the changed tyre is read from its getter.
     */
    public interface ChangeListener {
        void onFrontLeftChange();

        void onFrontRightChange();

        void onRearLeftChange();

        void onRearRightChange();
    }
}
