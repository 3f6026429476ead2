/*
 * Shows one tyre as a checkable row. setTyre fills an orientation label and a labelled sensor id
 * from an ITyre, and the Checkable methods keep a flag and the row background in step, so the
 * selection highlight follows whatever calls setChecked or toggle.
 */
package net.fennora.sytaren.system.view.custom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennora.sytaren.bluetooth.bean.ITyre;
import net.fennora.sytaren.system.R;
public class TPMSChangeTyreView extends LinearLayout implements Checkable {

    private TextView mOrientation;
    private TextView mId;

    private ITyre mTyre;
    /**
     * Starts false in initParams, and only setChecked writes it, so the flag and the background
     * agree after every call.
     */
    private boolean isChecked;

    public TPMSChangeTyreView(Context context) {
        this(context, null);
    }

    public TPMSChangeTyreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TPMSChangeTyreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.tpms_change_tyre_view, this);

        initView();
        initParams();
    }

    private void initView() {
        mOrientation = findViewById(R.id.tv_orientation);
        mId = findViewById(R.id.tv_id);
    }

    private void initParams() {
        isChecked = false;
    }

    /**
     * Expects a non-null tyre, because its fields are read at once; when orientation is null, the
     * previous label text stays.
     */
    public void setTyre(ITyre tyre) {
        this.mTyre = tyre;
        if(mTyre.orientation != null)mOrientation.setText(mTyre.orientation.text);
        mId.setText(String.format("传感器:%s", mTyre.getIdStr()));
    }

    public ITyre getTyre() {
        return mTyre;
    }

    @Override
    public void setChecked(boolean checked) {
        isChecked = checked;
        if(checked) {
            setBackgroundResource(R.drawable.tpms_change_tyre_item_checked_bg);
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked);
    }
}
