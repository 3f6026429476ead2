/*
 * Mutable holder for one call-log entry; every field is kept as a string and stays null until set.
 */
package net.fennora.sytaren.phone.model;

/**
 * One call of the call log. type: CallLog.Calls.TYPE ("1" in, "2" out, "3" missed, "5" rejected,
 * "10" other).
 */
public class CallLogUnit {
    private String name;
    private String number;
    private String time;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Compares the type string only, so a rejected call ("5") is not counted as missed and a null
     * type gives false.
     */
    public boolean isMissed() {
        return "3".equals(type);
    }

    @Override
    public String toString() {
        return "CallLogUnit{" + name + ", " + number + ", " + time + ", " + type + "}";
    }
}
