package net.fennora.sytaren.phone.listener;

import java.util.List;

import net.fennora.sytaren.phone.model.CallLogUnit;

/**
 * These are the callbacks for loading the call log.
 */
public interface LoadCallLogListener {
    void loadCallLogSuccess(List<CallLogUnit> callLogUnits);

    void loadCallLogFail();

    /**
     * The newest call, for the home card.
     */
    void loadFirstCallLog(CallLogUnit unit);
}
