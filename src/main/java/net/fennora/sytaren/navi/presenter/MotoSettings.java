/*
 * Holds the motorcycle's route preferences, all persisted in preferences. The constructor loads
 * the four strategy switches, with smart recommend on by default. The plate and the displacement
 * stay "" and 0 until loadCarNumber and loadMotorcycleCC read them back. Each setter writes
 * through to preferences at once, and restrictions are read from preferences on each call.
 */
package net.fennora.sytaren.navi.presenter;

import android.content.Context;

import net.fennora.sytaren.common.entity.MotoPathStrategy;
import net.fennora.sytaren.utils.SpUtil;

/**
 * Route preferences of the motorcycle, kept in preferences: the strategy switches, plate
 * restrictions, the plate and the engine displacement (cc).
 */
public class MotoSettings {
    static final String KEY_SMART = "MotoSmartRecommend";
    static final String KEY_AVOID_HIGH_SPEED = "MotoAvoidHighSpeed";
    static final String KEY_AVOID_COST = "MotoAvoidCost";
    static final String KEY_PRIORITY_HIGH_SPEED = "MotoPriorityHighSpeed";
    static final String KEY_CAR_NUMBER = "MotoNumber";
    static final String KEY_RESTRICTIONS = "MotoRestrictions";
    static final String KEY_CC = "MotorcycleCC";

    private final Context context;
    /**
     * Final and updated in place by setPathStrategy, so the object getPathStrategy returns stays
     * current.
     */
    private final MotoPathStrategy pathStrategy = new MotoPathStrategy();
    private String carNumber = "";
    private int motorcycleCC;

    MotoSettings(Context context) {
        this.context = context;
        pathStrategy.setSmartRecommend(SpUtil.getBoolean(context, KEY_SMART, true));
        pathStrategy.setAvoidHighSpeed(SpUtil.getBoolean(context, KEY_AVOID_HIGH_SPEED, false));
        pathStrategy.setAvoidCost(SpUtil.getBoolean(context, KEY_AVOID_COST, false));
        pathStrategy.setPriorityHighSpeed(SpUtil.getBoolean(context, KEY_PRIORITY_HIGH_SPEED, false));
    }

    public MotoPathStrategy getPathStrategy() {
        return pathStrategy;
    }

    public boolean differentPathStrategy(MotoPathStrategy strategy) {
        return pathStrategy.different(strategy);
    }

    public void setPathStrategy(MotoPathStrategy strategy) {
        // Copies the new values first, then writes each of the four switches from the copy, so
        // memory and preferences agree once the calls return.
        pathStrategy.set(strategy);
        SpUtil.put(context, KEY_SMART, pathStrategy.isSmartRecommend());
        SpUtil.put(context, KEY_AVOID_HIGH_SPEED, pathStrategy.isAvoidHighSpeed());
        SpUtil.put(context, KEY_AVOID_COST, pathStrategy.isAvoidCost());
        SpUtil.put(context, KEY_PRIORITY_HIGH_SPEED, pathStrategy.isPriorityHighSpeed());
    }

    public boolean isRestrictions() {
        return SpUtil.getBoolean(context, KEY_RESTRICTIONS, false);
    }

    public boolean differentRestrictions(boolean restrictions) {
        return isRestrictions() != restrictions;
    }

    public void setRestrictions(boolean restrictions) {
        SpUtil.put(context, KEY_RESTRICTIONS, restrictions);
    }

    public String carNumber() {
        return carNumber == null ? "" : carNumber;
    }

    public boolean differentCarNumber(String number) {
        // A null plate compares as "", matching how setCarNumber stores it.
        return !carNumber().equals(number == null ? "" : number);
    }

    public void setCarNumber(String number) {
        carNumber = number == null ? "" : number;
        SpUtil.put(context, KEY_CAR_NUMBER, carNumber);
    }

    public void loadCarNumber() {
        carNumber = SpUtil.getString(context, KEY_CAR_NUMBER, "");
    }

    public int getMotorcycleCC() {
        return motorcycleCC;
    }

    public boolean differentMotorcycleCC(int cc) {
        // Compares with the cached value, so before loadMotorcycleCC runs, any candidate other
        // than 0 counts as different.
        return motorcycleCC != cc;
    }

    public void setMotorcycleCC(int cc) {
        motorcycleCC = cc;
        SpUtil.put(context, KEY_CC, cc);
    }

    public void loadMotorcycleCC() {
        // Yields 0 when no displacement was ever saved.
        motorcycleCC = SpUtil.getInt(context, KEY_CC, 0);
    }
}
