/*
 * Shows a reorderable list of FixEntity cards in a RecyclerView while keeping a parallel IHomeType
 * list in the same order. Tapping a card selects it, and only the selected card shows its up and
 * down buttons. Pressing one of those buttons moves the card one step through onItemMove in both
 * lists, carries the selection along, and asks the OnListMoveListener to scroll to the start, the
 * end or the card's new index. onItemMove is also the OnItemSwipeListener entry point for drag
 * moves, so typeList must be at least as long as entityList for the paired swaps to stay in step.
 */
package net.fennora.sytaren.system.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.inter.OnItemSwipeListener;
import net.fennora.sytaren.system.inter.OnListMoveListener;
import net.fennora.sytaren.system.model.FixEntity;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

public class MirrorFixCardSortAdapter extends RecyclerView.Adapter<MirrorFixCardSortAdapter.ViewHolder> implements OnItemSwipeListener {

    private static final String TAG = "MirrorFixCardSortAdapter";
    private List<FixEntity> entityList;
    private List<IHomeType> typeList;
    private OnListMoveListener listMoveListener;
    private Context mContext;
    /**
     * Adapter position of the selected card, or -1 while nothing is selected; bindView compares
     * each row's position against it.
     */
    private int mSelectIndex = -1;
    /**
     * Runs on every card tap, before the selection changes.
     */
    private Runnable mClickRunnable;

    public void setClickRunnable(Runnable clickRunnable) {
        this.mClickRunnable = clickRunnable;
    }

    /**
     * The given lists are stored as they are, so every reorder done here also reorders the
     * caller's lists.
     */
    public MirrorFixCardSortAdapter(Context mContext, OnListMoveListener listener, List<FixEntity> fixEntities, List<IHomeType> types) {
        this.mContext = mContext;
        this.entityList = fixEntities;
        this.typeList = types;
        this.listMoveListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.adapter_mirror_fix_card_sord_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null entry is not bound, so a recycled row at that position keeps whatever it showed
        // before.
        FixEntity fixEntity = entityList.get(position);
        if (fixEntity != null) {
            holder.bindView(fixEntity);
        }
    }

    @Override
    public int getItemCount() {
        return entityList.size();
    }

    /**
     * Moves the item by swapping one neighbour pair at a time. For example, going from 3 to 1
     * swaps (3,2) and then (2,1), rebinding rows 2–3 and then 1–2, which leaves the old items 1
     * and 2 at 2 and 3. Rows are rebound in place with notifyItemRangeChanged instead of being
     * animated as moves.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        if (fromPosition > toPosition) {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(entityList, i, i - 1);
                // The same swap on typeList keeps each type at the same index as its entity.
                Collections.swap(typeList, i, i - 1);
                notifyItemRangeChanged(i - 1, 2);
            }
        } else {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(entityList, i, i + 1);
                Collections.swap(typeList, i, i + 1);
                notifyItemRangeChanged(i, 2);
            }
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivIcon;
        private ImageView ivUp;
        private ImageView ivDown;
        private TextView tvName;
        private RelativeLayout rlUp;
        private RelativeLayout rlDown;
        private View view;

        public ViewHolder(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.iv_fix_icon);
            ivUp = itemView.findViewById(R.id.iv_fix_soft_up);
            ivDown = itemView.findViewById(R.id.iv_fix_soft_down);
            tvName = itemView.findViewById(R.id.tv_fix_name);
            rlUp = itemView.findViewById(R.id.fix_soft_up);
            rlDown = itemView.findViewById(R.id.fix_soft_down);
            view = itemView.findViewById(R.id.rl_item);
            initListener();
        }

        private void initListener() {
            rlUp.setOnClickListener(moveListener);
            rlDown.setOnClickListener(moveListener);
            itemView.setOnClickListener(mSelectListener);
        }

        /**
         * Rebinds both the previously selected row and the tapped row, so the old card hides its
         * buttons and the new one shows them.
         */
        private final OnSingleClickListener mSelectListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (null != mClickRunnable) {
                    mClickRunnable.run();
                }
                int pre = mSelectIndex;
                mSelectIndex = getAdapterPosition();
                notifyItemChanged(pre);
                notifyItemChanged(mSelectIndex);
            }
        };

        private final OnSingleClickListener moveListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The up button targets one index lower and the down button one higher. Any other
                // view id leaves the target equal to the start, so nothing is swapped.
                int startPosition = getAdapterPosition();
                int endPosition = startPosition;

                if (R.id.fix_soft_up == v.getId()) {
                    endPosition = startPosition - 1;
                } else if (R.id.fix_soft_down == v.getId()) {
                    endPosition = startPosition + 1;
                }
                // Rejects moves past either end. With 5 cards, pressing down on index 4 gives 5,
                // so the move is refused.
                if (endPosition >= 0 && endPosition < entityList.size()) {
                    // The selection is set before onItemMove because the rebinds it triggers then
                    // draw the moved card as selected at its new index.
                    mSelectIndex = endPosition;
                    onItemMove(startPosition, endPosition);
                    if (mSelectIndex == 0) {
                        listMoveListener.toStart();
                    } else if (mSelectIndex == (entityList.size() - 1)) {
                        listMoveListener.toEnd();
                    } else {
                        listMoveListener.moveToVisible(mSelectIndex);
                    }
                } else {
                    // Reached only when a move runs off the ends of the list; the list is left
                    // unchanged.
                    L.e(TAG, "move to end start position = " + startPosition + ", endPosition = " + endPosition);
                }
            }
        };

        /**
         * Styling depends on whether this row's current adapter position equals mSelectIndex.
         * Selected rows get a navy background and visible buttons; other rows get the themed item
         * background and no buttons. Icon, title and text colour are set in both branches because
         * rows are recycled.
         */
        void bindView(FixEntity entity) {
            Theme theme = ThemeManager.get().getTheme();
            final int position = getAdapterPosition();
            if (position == mSelectIndex) {
                view.setBackgroundColor(theme.color(R.color.c_navy_bg));
                tvName.setTextColor(theme.color(R.color.c_t12));
                ivIcon.setImageDrawable(theme.drawable(mContext, entity.getDrawableRes()));
                tvName.setText(entity.getTittle());
                rlUp.setVisibility(View.VISIBLE);
                rlDown.setVisibility(View.VISIBLE);
                // Up is disabled on the first row and down on the last. With 3 cards, selecting
                // index 2 leaves up enabled and down disabled.
                boolean enableUp = position != 0;
                boolean enableDown = position != (entityList.size() - 1);

                rlUp.setEnabled(enableUp);
                ivUp.setEnabled(enableUp);
                ivUp.setImageDrawable(theme.drawable(itemView.getContext(), R.drawable.theme_ivi_personal_btn_up));

                rlDown.setEnabled(enableDown);
                ivDown.setEnabled(enableDown);
                ivDown.setImageDrawable(theme.drawable(itemView.getContext(), R.drawable.theme_ivi_personal_btn_down));
            } else {
                view.setBackground(theme.drawable(itemView.getContext(), R.drawable.theme_music_list_item_mirror));
                tvName.setTextColor(theme.color(R.color.c_t12));
                ivIcon.setImageDrawable(theme.drawable(mContext, entity.getDrawableRes()));
                tvName.setText(entity.getTittle());
                rlUp.setVisibility(View.GONE);
                rlDown.setVisibility(View.GONE);
            }
        }

    }

}
