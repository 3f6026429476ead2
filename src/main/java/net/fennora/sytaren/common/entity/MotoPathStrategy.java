/*
 * Holds one motorcycle route choice as four flags, and choose writes all four at once. A setter
 * given true clears the other three; given false it clears only its own flag, which can leave all
 * four false, and toStatusString then still reports "smart_recommend". set copies another strategy
 * through choose, and different compares all four flags.
 */
package net.fennora.sytaren.common.entity;

/**
 * Route preference of a motorcycle: exactly one of smart recommend (default), avoid highways,
 * avoid tolls and prefer highways; choosing one clears the others.
 */
public class MotoPathStrategy {
    /**
     * Smart recommend is the starting choice, so a new object reports "smart_recommend".
     */
    private boolean smartRecommend = true;
    private boolean avoidHighSpeed;
    private boolean avoidCost;
    private boolean priorityHighSpeed;

    /**
     * Writes every flag together so no earlier choice survives.
     */
    private void choose(boolean smart, boolean avoidHigh, boolean cost, boolean priority) {
        smartRecommend = smart;
        avoidHighSpeed = avoidHigh;
        avoidCost = cost;
        priorityHighSpeed = priority;
    }

    public boolean isSmartRecommend() {
        return smartRecommend;
    }

    public void setSmartRecommend(boolean smartRecommend) {
        if (smartRecommend) {
            choose(true, false, false, false);
        } else {
            // Clearing a flag does not pick another option.
            this.smartRecommend = false;
        }
    }

    public boolean isAvoidHighSpeed() {
        return avoidHighSpeed;
    }

    public void setAvoidHighSpeed(boolean avoidHighSpeed) {
        if (avoidHighSpeed) {
            choose(false, true, false, false);
        } else {
            this.avoidHighSpeed = false;
        }
    }

    public boolean isAvoidCost() {
        return avoidCost;
    }

    public void setAvoidCost(boolean avoidCost) {
        if (avoidCost) {
            choose(false, false, true, false);
        } else {
            this.avoidCost = false;
        }
    }

    public boolean isPriorityHighSpeed() {
        return priorityHighSpeed;
    }

    public void setPriorityHighSpeed(boolean priorityHighSpeed) {
        if (priorityHighSpeed) {
            choose(false, false, false, true);
        } else {
            this.priorityHighSpeed = false;
        }
    }

    public void set(MotoPathStrategy other) {
        // A null source leaves the flags as they were.
        if (other != null) {
            choose(other.smartRecommend, other.avoidHighSpeed, other.avoidCost, other.priorityHighSpeed);
        }
    }

    public boolean different(MotoPathStrategy other) {
        // A null other always counts as different.
        return other == null || smartRecommend != other.smartRecommend || avoidHighSpeed != other.avoidHighSpeed
                || avoidCost != other.avoidCost || priorityHighSpeed != other.priorityHighSpeed;
    }

    public String toStatusString() {
        // The flags are checked in a fixed order and the first true one wins; all false falls
        // through to "smart_recommend". E.g. after setAvoidCost(true) only avoidCost is true,
        // which gives "avoid_cost".
        if (avoidHighSpeed) return "avoid_highspeed";
        if (avoidCost) return "avoid_cost";
        if (priorityHighSpeed) return "priority_highspeed";
        return "smart_recommend";
    }

    @Override
    public String toString() {
        return "MotoPathStrategy{" + toStatusString() + "}";
    }
}
