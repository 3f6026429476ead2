package net.fennora.sytaren.system.fragment.personal;

import android.os.Bundle;

/**
 * Told by the personal-centre pages shown on the phone while the car screen waits: the page was
 * left (onBack) or its action was done with these arguments (onExecute).
 */
public interface PersonalShadeActionCallback {
    void onExecute(Bundle bundle);

    void onBack();
}
