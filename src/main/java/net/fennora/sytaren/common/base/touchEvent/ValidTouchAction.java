package net.fennora.sytaren.common.base.touchEvent;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Touch actions of the car's reverse control: 0 up, 1 down, 2 move.
 */
@IntDef({TouchEvent.A_UP, TouchEvent.A_DOWN, TouchEvent.A_MOVE})
@Retention(RetentionPolicy.SOURCE)
public @interface ValidTouchAction {
}
