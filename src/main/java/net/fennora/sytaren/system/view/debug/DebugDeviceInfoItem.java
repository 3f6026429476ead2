/*
 * A debug panel card that shows the device IMEI from AppUtil and hides two tap gestures behind it.
 * Rapid repeated taps on the title flip DebugManager's OTA debug flag and reload the IMEI text.
 * Rapid taps on the id call the listener's onOpenMoreClick. A long press on the title, the id or
 * the card copies the shown id to the clipboard.
 */
package net.fennora.sytaren.system.view.debug;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.system.R;

/**
 * 设备参数配置
 */
public class DebugDeviceInfoItem extends ConstraintLayout {

    private final View vCard;
    private final TextView vDeviceIdTitle;
    private final TextView vDeviceId;

    private OnActionListener actionListener;


    public DebugDeviceInfoItem(Context context) {
        this(context, null);
    }

    public DebugDeviceInfoItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DebugDeviceInfoItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.debug_device_info_item, this);
        vCard = findViewById(R.id.v_card);
        vDeviceIdTitle = findViewById(R.id.tv_uuid);
        vDeviceId = findViewById(R.id.tv_device_id);
        initText();
        initListener();
    }

    public interface OnActionListener {
        void onOpenMoreClick();
    }


    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    private void initListener() {
        vDeviceIdTitle.setOnClickListener(new OnClickListener() {
            // Sliding window of the ten most recent tap times, with the newest at the last index.
            // Each click listener owns its own array.
            long[] mHints = new long[10];// 初始全部为0

            @Override
            public void onClick(View v) {
                // 每次点击时，数组向前移动一位
                System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
                // 为数组最后一位赋值
                mHints[mHints.length - 1] = SystemClock.uptimeMillis();
                // Index 2 holds the eighth most recent tap, so this fires when eight taps fall
                // within 3000 ms. For example, taps at 0, 300, and so on up to 2100 ms give 2100
                // minus 0, which passes. Resetting the array means the next trigger needs a fresh
                // run of eight taps.
                if (SystemClock.uptimeMillis() - mHints[2] <= 3000) {
                    mHints = new long[10];
                    DebugManager.get().setDebugOTA(!DebugManager.get().isDebugOTA());
                    vDeviceId.setText(AppUtil.getImei(getContext()));
                }
            }
        });
        vDeviceId.setOnClickListener(new OnClickListener() {
            long[] mHints = new long[10];// 初始全部为0

            @Override
            public void onClick(View v) {
                // 每次点击时，数组向前移动一位
                System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
                // 为数组最后一位赋值
                mHints[mHints.length - 1] = SystemClock.uptimeMillis();
                // Index 5 holds the fifth most recent tap, so five taps within 3000 ms trigger
                // onOpenMoreClick. The array is cleared afterwards so a sixth tap does not trigger
                // it again at once.
                if (SystemClock.uptimeMillis() - mHints[5] <= 3000) {
                    mHints = new long[10];
                    if (actionListener != null) actionListener.onOpenMoreClick();
                }
            }
        });
        // One listener is shared by three views. It always copies the id view's current text, and
        // it returns true so that no normal click follows the long press.
        OnLongClickListener onLongClickListener = v -> {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("DEVICE_ID", vDeviceId.getText());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getContext(), "已复制imei", Toast.LENGTH_LONG).show();
            return true;
        };
        vDeviceIdTitle.setOnLongClickListener(onLongClickListener);
        vDeviceId.setOnLongClickListener(onLongClickListener);
        vCard.setOnLongClickListener(onLongClickListener);
    }

    private void initText() {
        vDeviceId.setText(AppUtil.getImei(getContext()));
    }

}
