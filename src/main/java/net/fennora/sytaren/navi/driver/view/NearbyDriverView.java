/*
 * Lists nearby entries in a vertical RecyclerView beneath a title bar with a back button. Item and
 * back taps are forwarded to a settable OnActionListener. Rows and the divider take their look
 * from ThemeManager's phone theme when they are created, while onThemeChanged recolors only the
 * frame. checkMode, set in the constructor and replaced by onWrcConnected, decides whether each
 * bound row shows a checked state compared against selectedPosition.
 */
package net.fennora.sytaren.navi.driver.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.driver.bean.NearbyBean;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

public class NearbyDriverView extends FrameLayout implements OnThemeChangedListener {

    /**
     * -1 means no row is selected. With that value no position matches, so every row in check mode
     * binds unchecked.
     */
    private int selectedPosition;
    /**
     * Read only when a row is bound, so a change is seen only after rows are rebound.
     */
    private boolean checkMode;

    /**
     * Kept for the layout manager and the row inflater.
     */
    private Context context;

    private OnActionListener actionListener;
    private ImageView backIcon;
    private TextView titleText;
    private View titleLine;
    private RecyclerView recyclerView;
    private NearbyRecyclerAdapter adapter;

    public NearbyDriverView(Context context, boolean checkMode) {
        super(context);
        this.checkMode = checkMode;
        this.context = context;

        inflate(context, R.layout.driver_nearby_view_port, this);
        backIcon = findViewById(R.id.iv_back);
        titleText = findViewById(R.id.tv_title);
        titleLine = findViewById(R.id.v_title_line);
        recyclerView = findViewById(R.id.recycler_view);

        backIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    actionListener.onBackClick();
                }
            }
        });

        initRecyclerView();
    }

    private void initRecyclerView() {
        selectedPosition = -1;
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        Theme phoneTheme = ThemeManager.get().getPhoneTheme();
        // Resolved once from the phone theme during setup, and onThemeChanged does not replace it.
        Drawable itemLine = phoneTheme.drawable(getContext(), R.drawable.theme_line_map_nearby_item);
        // Each row gets a bottom gap equal to the divider's intrinsic height, and onDraw paints
        // the divider into that gap across the full width. For example, with a height of 2, a
        // child bottom at 100 and a bottomMargin of 0, the divider is drawn from y=100 to y=102.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(0, 0, 0, itemLine.getIntrinsicHeight());
            }

            @Override
            public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
                int dividerLeft = 0;
                int dividerRight = parent.getWidth();
                final int childCount = parent.getChildCount();
                // Only children currently attached, which means the laid-out rows, get a divider.
                for (int i = 0; i < childCount; i++) {
                    final View child = parent.getChildAt(i);

                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int dividerTop = child.getBottom() + params.bottomMargin;
                    final int dividerBottom = dividerTop + itemLine.getIntrinsicHeight();

                    itemLine.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                    itemLine.draw(canvas);
                }
            }
        });
    }

    public int getCurrentPage() {
        return 0;
    }

    /**
     * The adapter is built only when none exists, so later calls leave the first list in place.
     * The adapter keeps the passed list reference rather than a copy.
     */
    public void onAddToMap(int push_type, List<NearbyBean> nearbyBeans) {
        if (adapter == null) {
            adapter = new NearbyRecyclerAdapter(nearbyBeans);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Recolors the background, title, title line and back icon, but leaves the rows and the
     * divider as they are.
     */
    @Override public void onThemeChanged(Theme theme) {
        setBackgroundColor(theme.color(R.color.C_Main_BG));
        titleText.setTextColor(theme.color(R.color.C_Text_Main));
        titleLine.setBackgroundColor(theme.color(R.color.C_List_Line));
        backIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
    }

    public void setWrcGuideVisibility(boolean visibility) {
    }

    /**
     * notifyDataSetChanged rebinds the rows so their check state follows the new flag. Before any
     * adapter exists, only the flag is stored, and the first binding uses it.
     */
    public void onWrcConnected(boolean connected) {
        this.checkMode = connected;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * An inner class so it can reach context, checkMode, selectedPosition and actionListener of
     * the enclosing view.
     */
    private class NearbyRecyclerAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        private List<NearbyBean> items;

        NearbyRecyclerAdapter(List<NearbyBean> items) {
            this.items = items;
        }

        public NearbyBean getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            holder.bind(items.get(position), position);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with the parent but without attaching gives the row the parent's layout
            // params, and the RecyclerView attaches it itself.
            return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.driver_nearby_child_item_view, parent, false));
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;

        private TextView descriptionText;

        ItemViewHolder(View itemView) {
            super(itemView);
            // Row text color and background are fixed from the phone theme when the holder is
            // created.
            Theme phoneTheme = ThemeManager.get().getPhoneTheme();
            iconView = itemView.findViewById(R.id.iv_icon);
            descriptionText = itemView.findViewById(R.id.tv_description);

            descriptionText.setTextColor(phoneTheme.color(R.color.C_Text_Main));
            itemView.setBackground(phoneTheme.drawable(getContext(), R.drawable.theme_bg_list_item));
        }

        void bind(NearbyBean nearbyBean, int position) {
            iconView.setImageResource(nearbyBean.getIconResId());
            descriptionText.setText(nearbyBean.getName());
            // In check mode the row's root view must implement Checkable, or the cast throws.
            if (checkMode) {
                Checkable checkable = (Checkable) itemView;
                checkable.setChecked(position == selectedPosition);
            }
            // A new listener is set on every bind, capturing that bind's position and bean. It
            // always reports isLongClick as false.
            itemView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (actionListener != null) {
                        actionListener.onItemClick(position, nearbyBean, false);
                    }
                }
            });
        }
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Of these callbacks, this class itself calls only onBackClick and onItemClick.
     */
    public interface OnActionListener {

        void onBackClick();

        void onItemClick(int position, NearbyBean nearbyBean, boolean isLongClick);

        void onItemChecked(int position, boolean isEnter);

        void onCenter(boolean isLongClick);

        void onLeftDown(boolean isPressShort);
    }
}
