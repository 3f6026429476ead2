/*
 * A row for one tyre sensor that shows the tyre's orientation label and sensor id and offers a
 * bind button. Callers hand it a tyre with setTyre, read it back with getTyre, and register an
 * OnActionListener that is told when the bind button is clicked.
 */
package net.fennora.sytaren.system.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fennora.sytaren.bluetooth.bean.ITyre;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;

public class TPMSTyreStudyView extends LinearLayout {

    private TextView mOrientation;
    private TextView mId;
    private Button mBindAction;

    private ITyre mTyre;
    private OnActionListener mActionListener;

    public TPMSTyreStudyView(@NonNull Context context) {
        this(context, null);
    }

    public TPMSTyreStudyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TPMSTyreStudyView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.tpms_tyre_study_view, this);

        initView();
        initListener();
    }

    private void initView() {
        mOrientation = findViewById(R.id.tv_orientation);
        mId = findViewById(R.id.tv_id);
        mBindAction = findViewById(R.id.btn_bind);
    }

    private void initListener() {
        // The listener is read at click time, so setActionListener may be called before or after
        // construction, and clicks while no listener is set are ignored.
        mBindAction.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mActionListener != null) mActionListener.onBindClickListener();
            }
        });
    }

    /**
     * The tyre must not be null, since its fields are read directly. When its orientation is null
     * the label keeps whatever text it showed before, while the id line is always rewritten with
     * the sensor prefix.
     */
    public void setTyre(ITyre tyre) {
        mTyre = tyre;
        if (tyre.orientation != null) mOrientation.setText(mTyre.orientation.text);
        mId.setText(String.format("传感器:%s", tyre.getIdStr()));
    }

    public ITyre getTyre() {
        return mTyre;
    }

    public interface OnActionListener {
        void onBindClickListener();
    }

    public void setActionListener(OnActionListener actionListener) {
        this.mActionListener = actionListener;
    }
}
