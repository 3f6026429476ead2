/*
 * ItemTouchHelper callback for drag-to-reorder in a vertical list, with swiping disabled. Dragging
 * stays off until resetMove(true), and that call also arms a one-time highlight and haptic pulse
 * for the next onChildDraw. The allowed drag directions depend on the row's position relative to
 * maxSize, and drawing clamps the drag so the row stays within the list. Each move goes to the
 * OnItemSwipeListener, and clearView restores the background when the drag ends.
 */
package net.fennora.sytaren.system.adapter;

import android.graphics.Canvas;
import android.os.Build;
import android.view.HapticFeedbackConstants;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.inter.OnItemSwipeListener;
import net.fennora.sytaren.utils.L;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private static final String TAG = "SimpleItemTouchHelperCallback";
    private boolean canMove;
    /**
     * True means the pick-up highlight and vibration have already been shown; it starts true so
     * nothing fires before resetMove.
     */
    private boolean shake;

    private OnItemSwipeListener onItemSwipeListener;
    private int maxSize;

    public SimpleItemTouchHelperCallback(OnItemSwipeListener listener, int maxSize) {
        canMove = false;
        shake = true;
        onItemSwipeListener = listener;
        this.maxSize = maxSize;
    }

    /**
     * Enables or disables dragging and clears shake, so the next drawn frame highlights the row
     * and vibrates once.
     */
    void resetMove(boolean canMove) {
        this.canMove = canMove;
        shake = false;
    }

    @Override
    public float getMoveThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
        return super.getMoveThreshold(viewHolder);
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        int position = viewHolder.getAdapterPosition();
        L.d(TAG, "getMovementFlags , position = " + position);

        int dragFlags = 0;
        // Worked flags with maxSize 5: row 0 may only move down, row 4 only up, rows 1 to 3 both
        // ways, and rows 5 or later not at all.
        if (canMove) {
            if (position == 0) {
                dragFlags = ItemTouchHelper.DOWN;
            } else if (position == maxSize - 1) {
                dragFlags = ItemTouchHelper.UP;
            } else if (position < maxSize - 1) {
                dragFlags = ItemTouchHelper.DOWN | ItemTouchHelper.UP;
            }
        }
        L.d(TAG, "getMovementFlags , position = " + viewHolder.getAdapterPosition());
        // Swipe flags are 0, which is why onSwiped does nothing.
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        onItemSwipeListener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        L.d(TAG, "onMove , position = " + viewHolder.getAdapterPosition() + " ,target = " + target.getAdapterPosition());
        // Returning true tells ItemTouchHelper the move was accepted, so it keeps swapping as the
        // drag continues; the listener has to update the data to match.
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // Undoes the highlight colour set in onChildDraw once the drag and its settle animation
        // finish.
        viewHolder.itemView.setBackgroundColor(MainApplication.getInstance().getResources().getColor(R.color.all_layout_bg));
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The clamped offset, not the raw dY, is passed on, so the dragged row is drawn within the
        // list bounds.
        float maxY = getMaxMove(recyclerView, viewHolder, dY);
        super.onChildDraw(c, recyclerView, viewHolder, dX, maxY, actionState, isCurrentlyActive);
        if (!shake) {
            // Runs once per resetMove. CONTEXT_CLICK exists only from API 23, hence the fallback,
            // and FLAG_IGNORE_GLOBAL_SETTING makes the device vibrate even when the system haptic
            // setting is off.
            shake = true;
            viewHolder.itemView.setBackgroundColor(MainApplication.getInstance().getResources().getColor(R.color.color_151828));
            // 触发震动
            viewHolder.itemView.performHapticFeedback(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? HapticFeedbackConstants.CONTEXT_CLICK : HapticFeedbackConstants.LONG_PRESS,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    /**
     * Limits the vertical offset, assuming every row has this row's height. Example: height 100,
     * index 2 and 6 rows (itemCount 5) give an upward limit of -200 and a downward limit of 300,
     * so dY -250 becomes -200 and dY 350 becomes 300.
     */
    private float getMaxMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dY) {
        int itemHeight = viewHolder.itemView.getHeight();
        int index = viewHolder.getAdapterPosition();
        int itemCount = recyclerView.getAdapter().getItemCount() - 1;
        float toMaxDY;

        toMaxDY = (itemHeight * (index * -1));
        if (toMaxDY > dY) {
            dY = toMaxDY;
            return dY;
        }
        toMaxDY = (itemHeight * (itemCount - index));
        if (dY > toMaxDY) {
            dY = toMaxDY;
            return dY;
        }

        return dY;
    }

    @Override
    public void onChildDrawOver(@NonNull Canvas c, @NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
