/*
 * A text cell bound to one room snapshot. setRoom shows the room's name and takes taps; a null
 * room, or clear(), blanks the cell and disables it. A tap forwards the bound room to the
 * listener.
 */
package net.fennora.sytaren.navi.driver.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.im.bean.IRoomSnapshot;

/**
 * One of the (up to three) private rooms listed in the talkie setting panel; a tap joins it.
 * An empty slot shows nothing and takes no taps.
 */
public class MapImSettingRoomItemView extends AppCompatTextView {
    private IRoomSnapshot room;
    private OnActionListener actionListener;

    public MapImSettingRoomItemView(Context context) {
        this(context, null);
    }

    public MapImSettingRoomItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapImSettingRoomItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Both checks are needed: an empty slot or a missing listener ignores the tap.
                if (room != null && actionListener != null) {
                    actionListener.onRoomItemClick(room);
                }
            }
        });
        // Every cell starts as an empty slot until setRoom is called.
        clear();
    }

    public void setRoom(IRoomSnapshot room) {
        this.room = room;
        setText(room != null ? room.getName() : "");
        // INVISIBLE, not GONE, keeps the empty slot's space, so the other cells do not shift.
        setVisibility(room != null ? View.VISIBLE : View.INVISIBLE);
        setEnabled(room != null);
    }

    public void clear() {
        room = null;
        setText("");
        setVisibility(View.INVISIBLE);
        setEnabled(false);
    }

    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public interface OnActionListener {
        void onRoomItemClick(IRoomSnapshot room);
    }
}
