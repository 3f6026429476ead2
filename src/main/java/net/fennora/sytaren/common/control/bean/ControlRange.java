package net.fennora.sytaren.common.control.bean;

/**
 * Numeric range of a property that takes a value (temperature, fan level ...).
 */
public class ControlRange {
    /**
     * Values as the car sent them. For example, min 16, max 30 and step 0.5 give 29 settings.
     */
    private double max;
    private double min;
    private double step;

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public double getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public double getStep() {
        return step;
    }

    public void setStep(double step) {
        this.step = step;
    }
}
