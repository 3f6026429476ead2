/*
 * Holds a car's route preferences as separate flags plus multiPath. Only prefer highways
 * conflicts: setting it true clears avoid highways and avoid tolls, and setting either of those
 * true clears it, while avoid congestion goes with all. set copies all five fields, while
 * different, reset, convertList and toStatusString use only the four preferences and leave
 * multiPath out.
 */
package net.fennora.sytaren.common.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Route preferences of a car: avoid congestion, avoid highways, avoid tolls, prefer highways
 * (which excludes the two avoid-highway/toll options), and whether several routes are planned.
 */
public class PathStrategy {
    private boolean avoidCongestion;
    private boolean avoidHighSpeed;
    private boolean avoidCost;
    private boolean priorityHighSpeed;
    /**
     * Planning several routes is on by default, and reset leaves it unchanged.
     */
    private boolean multiPath = true;

    public boolean isAvoidCongestion() {
        return avoidCongestion;
    }

    public void setAvoidCongestion(boolean avoidCongestion) {
        this.avoidCongestion = avoidCongestion;
    }

    /**
     * The congestion flag given to route planning.
     */
    public boolean computeAvoidCongestion() {
        return avoidCongestion;
    }

    public boolean isAvoidHighSpeed() {
        return avoidHighSpeed;
    }

    public void setAvoidHighSpeed(boolean avoidHighSpeed) {
        this.avoidHighSpeed = avoidHighSpeed;
        if (avoidHighSpeed) {
            // Avoiding highways rules out preferring them.
            priorityHighSpeed = false;
        }
    }

    public boolean isAvoidCost() {
        return avoidCost;
    }

    public void setAvoidCost(boolean avoidCost) {
        this.avoidCost = avoidCost;
        // Avoiding tolls also rules out preferring highways.
        if (avoidCost) {
            priorityHighSpeed = false;
        }
    }

    public boolean isPriorityHighSpeed() {
        return priorityHighSpeed;
    }

    public void setPriorityHighSpeed(boolean priorityHighSpeed) {
        this.priorityHighSpeed = priorityHighSpeed;
        if (priorityHighSpeed) {
            // Both avoid options are cleared. E.g. avoidHighSpeed and avoidCost both true, then
            // setPriorityHighSpeed(true), leaves only priorityHighSpeed true.
            avoidHighSpeed = false;
            avoidCost = false;
        }
    }

    public boolean isMultiPath() {
        return multiPath;
    }

    public void setMultiPath(boolean multiPath) {
        this.multiPath = multiPath;
    }

    public void set(PathStrategy other) {
        // A null source leaves every field unchanged.
        if (other == null) {
            return;
        }
        // Assigns the fields directly rather than through the setters, so the other object's flags
        // arrive exactly as they are.
        avoidCongestion = other.avoidCongestion;
        avoidHighSpeed = other.avoidHighSpeed;
        avoidCost = other.avoidCost;
        priorityHighSpeed = other.priorityHighSpeed;
        multiPath = other.multiPath;
    }

    /**
     * True when any of the four preferences differs.
     */
    public boolean different(PathStrategy other) {
        // multiPath is not compared, so two strategies that differ only in it count as the same.
        return other == null || avoidCongestion != other.avoidCongestion || avoidHighSpeed != other.avoidHighSpeed
                || avoidCost != other.avoidCost || priorityHighSpeed != other.priorityHighSpeed;
    }

    /**
     * Clears the four preferences only.
     */
    public void reset() {
        avoidCongestion = false;
        avoidHighSpeed = false;
        avoidCost = false;
        priorityHighSpeed = false;
    }

    /**
     * [avoid congestion, avoid highways, avoid tolls, prefer highways]
     */
    public List<Boolean> convertList() {
        // The position in the list gives each flag its meaning, in the order of the doc comment
        // above.
        List<Boolean> list = new ArrayList<>(4);
        list.add(avoidCongestion);
        list.add(avoidHighSpeed);
        list.add(avoidCost);
        list.add(priorityHighSpeed);
        return list;
    }

    /**
     * The chosen preferences for statistics, e.g. "avoid_congestion|avoid_cost", or "default".
     */
    public String toStatusString() {
        StringBuilder sb = new StringBuilder();
        if (avoidCongestion) sb.append("avoid_congestion|");
        if (avoidHighSpeed) sb.append("avoid_highspeed|");
        if (avoidCost) sb.append("avoid_cost|");
        if (priorityHighSpeed) sb.append("priority_highspeed|");
        // Each true flag appends a trailing "|", so the last character is cut off. E.g. congestion
        // and tolls give "avoid_congestion|avoid_cost|", trimmed to "avoid_congestion|avoid_cost".
        // With no flag set, the result is "default".
        return sb.length() == 0 ? "default" : sb.substring(0, sb.length() - 1);
    }

    @Override
    public String toString() {
        return "PathStrategy{" + toStatusString() + ", multiPath=" + multiPath + "}";
    }
}
