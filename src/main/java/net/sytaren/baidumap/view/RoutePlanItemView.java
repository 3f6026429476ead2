/*
 * A route plan card that shows travel time, distance, a route label, the toll and a traffic light
 * count. Each setter stores its text in a field and shows it at once if the matching TextView is
 * bound. onFinishInflate binds the views and replays the stored texts through setData, so values
 * set before binding are not lost. The toll and lights rows are hidden when their text parses to
 * zero.
 */
package net.sytaren.baidumap.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import java.util.regex.Pattern;

import net.fennora.sytaren.baidumap.R;

/**
 * 路线规划
 */

public class RoutePlanItemView extends ConstraintLayout {

    private Group lights_group;
    private Group toll_group;
    private TextView passTime;
    private TextView length;
    private TextView pusLabelName;
    private TextView toll;
    private TextView lights;
    /**
     * These default texts are shown until setData or a setter replaces them.
     */
    private String passTimeText = "0分钟";
    private String lengthText = "0千米";
    private String pusLabelNameText = "路线一";
    private String tollText = "0";
    private String lightsText = "0";
    private boolean isLandscape = false;


    public RoutePlanItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray array = null;
        // The layout is inflated only when attributes are given. Built with null attrs, the view
        // gets no children, every TextView stays null, and the setters only store text.
        if (null != attrs) {
            try {
                array = context.obtainStyledAttributes(attrs, R.styleable.RoutePlanItemView);
                // The screen attribute defaults to 1, so the landscape layout is used unless the
                // attribute holds another value.
                isLandscape = array.getInt(R.styleable.RoutePlanItemView_screen, 1) == 1;
                if (isLandscape) {
                    inflate(getContext(), R.layout.view_item_route_plan, this);
                } else {
                    inflate(getContext(), R.layout.view_item_route_plan_portrait, this);
                }
            } finally {
                // The TypedArray is recycled in finally, so it is released even if inflation
                // throws.
                if (array != null) {
                    array.recycle();
                }
            }

        }
    }

    public RoutePlanItemView(Context context) {
        this(context, null, 0, 0);
    }

    public RoutePlanItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public RoutePlanItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The framework calls onFinishInflate when this view is itself inflated from XML. The
        // constructor has already added the children by then, so these lookups find them.
        lights_group = findViewById(R.id.route_plan_lights_group);
        toll_group = findViewById(R.id.route_plan_toll_group);

        passTime = findViewById(R.id.route_plan_pass_time);
        length = findViewById(R.id.route_plan_length);
        pusLabelName = findViewById(R.id.route_plan_puslabel_name);
        toll = findViewById(R.id.route_plan_toll);
        lights = findViewById(R.id.route_plan_lights);

        // Pushes the stored texts, whether defaults or values set before binding, into the newly
        // bound views.
        setData(passTimeText, lengthText, pusLabelNameText, tollText, lightsText);
    }

    public void setPassTimeText(String passTime) {
        this.passTimeText = passTime;
        if (null != this.passTime) {
            this.passTime.setText(passTime);
        }
    }

    public void setLengthText(double length, String lengthStr) {
        try {
            // Deleting every run of digits and dots leaves only the unit, and deleting the unit
            // from the original leaves the number. For "12.5km", the unit is "km" and the number
            // is 12.5.
            String replaceAll = Pattern.compile("\\d*\\.?\\d*").matcher(lengthStr).replaceAll("");
            String numberStr = lengthStr.replace(replaceAll, "");
            double number = Double.parseDouble(numberStr);
            Log.d("TAG", "lengthStr : dLength = " + length + " ,string" + numberStr + " ,unit:" + replaceAll);
            // Above 10, the int cast drops the fraction, so "12.5km" becomes "12km" while "8.3km"
            // stays as given. If parsing fails, the original string is shown unchanged. The double
            // argument is used only in the log line.
            if (number > 10) {
                lengthStr = String.format("%s%s", (int) number, replaceAll);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setLengthText(lengthStr);

    }


    private void setLengthText(String length) {
        this.lengthText = length;
        if (null != this.length) {
            this.length.setText(length);
        }
    }


    public void setPusLabelNameText(String pusLabelName) {
        this.pusLabelNameText = pusLabelName;
        if (null != this.pusLabelName) {
            this.pusLabelName.setText(pusLabelName);
        }
    }

    public void setTollText(String toll) {
        this.tollText = toll;
        if (null != this.toll) {
            this.toll.setText(toll);
            try {
                // A toll of 0 hides the toll row. Text that is not a number leaves the row's
                // visibility as it was.
                toll_group.setVisibility(Double.parseDouble(toll) == 0 ? View.GONE : View.VISIBLE);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }


    public void setLightsText(double dLength, String lightsStr) {
        // When dLength exceeds 100000, the count is forced to "0", which also hides the lights
        // row.
        if (dLength > 100000) {
            setLightsText("0");
        } else {
            setLightsText(lightsStr);
        }
    }

    private void setLightsText(String lightsText) {
        this.lightsText = lightsText;
        if (null != this.lights) {
            this.lights.setText(lightsText);
            try {
                // A count of 0 hides the lights row. Text that is not a number leaves the row's
                // visibility as it was.
                lights_group.setVisibility(Double.parseDouble(lightsText) == 0 ? View.GONE : View.VISIBLE);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    public void setData(String passTimeText, final String lengthText, String pusLabelNameText, String tollText, String lightsText) {
        setPassTimeText(passTimeText);
        // The length text is passed straight through here without the rounding done by the public
        // two-argument setLengthText.
        setLengthText(lengthText);
        setPusLabelNameText(pusLabelNameText);
        setTollText(tollText);
        setLightsText(lightsText);
    }


}
