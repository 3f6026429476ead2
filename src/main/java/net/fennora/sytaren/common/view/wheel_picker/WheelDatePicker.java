/*
 * Lays out three equal-width NumberPickers for year (1900 to the current year), month and day,
 * starting at today. Changing the year or month reruns updateDays, which sets the day wheel's
 * maximum to that month's length. getFormatTime builds a Calendar from the three wheels and
 * formats it with the current pattern.
 */
package net.fennora.sytaren.common.view.wheel_picker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.fennora.sytaren.theme.Theme;

/**
 * Date picker of three wheels (year, month, day); the day wheel follows the month's length.
 * getFormatTime gives the picked date in the set pattern (default yyyy-MM-dd).
 */
public class WheelDatePicker extends LinearLayout {
    private final NumberPicker yearPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker dayPicker;
    private String formatPattern = "yyyy-MM-dd";

    public WheelDatePicker(Context context) {
        this(context, null);
    }

    public WheelDatePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        Calendar now = Calendar.getInstance();
        yearPicker = picker(context, 1900, now.get(Calendar.YEAR));
        monthPicker = picker(context, 1, 12);
        dayPicker = picker(context, 1, 31);
        // The day wheel has no listener, since the day never changes the month's length.
        NumberPicker.OnValueChangeListener fixDays = (picker, oldVal, newVal) -> updateDays();
        yearPicker.setOnValueChangedListener(fixDays);
        monthPicker.setOnValueChangedListener(fixDays);
        setDefaultDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
    }

    private NumberPicker picker(Context context, int min, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setWrapSelectorWheel(false);
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    private void updateDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // The wheel's month is 1-based while Calendar's is 0-based. February 2024 gives a maximum
        // of 29 and February 2023 gives 28. Lowering the max also pulls a larger current day down
        // to it.
        calendar.set(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
        dayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public void setFormatPattern(String pattern) {
        this.formatPattern = pattern;
    }

    /**
     * @param month 1..12
     */
    public void setDefaultDate(int year, int month, int day) {
        // Out-of-range input is clamped rather than rejected: year 1850 becomes 1900 and month 14
        // becomes 12.
        yearPicker.setValue(Math.max(yearPicker.getMinValue(), Math.min(year, yearPicker.getMaxValue())));
        monthPicker.setValue(Math.max(1, Math.min(month, 12)));
        // Days are recomputed before the day is set, so day 31 for a 30-day month lands on 30.
        updateDays();
        dayPicker.setValue(Math.max(1, Math.min(day, dayPicker.getMaxValue())));
    }

    public String getFormatTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(yearPicker.getValue(), monthPicker.getValue() - 1, dayPicker.getValue());
        // A new formatter is made on each call with the default locale, so setFormatPattern takes
        // effect at the next call.
        return new SimpleDateFormat(formatPattern, Locale.getDefault()).format(calendar.getTime());
    }

    public void onThemeChanged(Theme theme) {
        invalidate();
    }
}
