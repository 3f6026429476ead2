/*
 * A collapsible panel that inflates its layout into itself and uses a checkbox to show or hide a
 * content area. Taps on three item views and a fourth view go to a single ClickCallBack. The
 * callback is stored by setCallBack and read at each tap, so it can be set or replaced at any time
 * after construction. While it is null, item taps do nothing, but the checkbox still toggles the
 * content.
 */
package net.sytaren.baidumap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.baidumap.R;

public class ExpendTransView extends ConstraintLayout implements View.OnClickListener {

    private CheckBox cbExpend;
    private View vExpendContent;
    private ClickCallBack callBack;

    public ExpendTransView(Context context) {
        this(context, null);
    }

    public ExpendTransView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpendTransView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.v_expend_trans, this);
        cbExpend = findViewById(R.id.cb_expend);
        vExpendContent = findViewById(R.id.v_expend_content);
        // Each of these four children sends its tap to onClick below, which tells them apart by
        // view id.
        findViewById(R.id.v_1).setOnClickListener(this);
        findViewById(R.id.v_2).setOnClickListener(this);
        findViewById(R.id.v_3).setOnClickListener(this);
        findViewById(R.id.v_all_look).setOnClickListener(this);
        cbExpend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Visibility follows the checked state. Unchecked uses GONE, so the content also
                // gives up its space in the layout instead of only being hidden.
                vExpendContent.setVisibility(isChecked ? VISIBLE : GONE);
                if (callBack != null) {
                    callBack.onExpendClick(isChecked);
                }
            }
        });
        // CompoundButton fires its listener only when the state actually changes. If the checkbox
        // already starts unchecked, this call notifies nothing and the content keeps the
        // visibility given in the layout.
        cbExpend.setChecked(false);
    }

    @Override
    public void onClick(View v) {
        // Any id other than the four bound in init matches no branch and is ignored.
        int i = v.getId();
        if (i == R.id.v_1) {
            if (callBack != null) callBack.onItem1Click();

        } else if (i == R.id.v_2) {
            if (callBack != null) callBack.onItem2Click();

        } else if (i == R.id.v_3) {
            if (callBack != null) callBack.onItem3Click();

        } else if (i == R.id.v_all_look) {
            if (callBack != null) callBack.onAllLockClick();

        }
    }

    public void setCallBack(ClickCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * onExpendClick receives the new checked state, and each of the other methods fires once per
     * tap on its own view.
     */
    public interface ClickCallBack {
        void onExpendClick(boolean isChecked);

        void onItem1Click();

        void onItem2Click();

        void onItem3Click();

        void onAllLockClick();
    }
}
