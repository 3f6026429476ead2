/*
 * Shows a bottom-anchored list from which the user picks one item. In the default mode the user
 * checks a row and presses the center button; in single-click mode the user taps a row. setData
 * stores the list and records the first preselected index in selectedPosition. The private Adapter
 * and ViewHolder read that index when binding rows and change it when a checkbox is checked.
 * Confirming or tapping a row dismisses the dialog and passes the chosen Item to
 * OnSelectedListener. Showing slides the content up from the container's bottom, while dismissing
 * only clears the shade.
 */
package net.fennora.sytaren.common.base.mirror;

import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

public class MirrorSingleSelectStandardDialog extends EcMirrorDialog {
    private View rootLayout;
    private TextView titleText;
    private RecyclerView recyclerView;
    private TextView centerEnterButton;

    private Adapter adapter;
    /**
     * setData replaces this field with the caller's list, and the adapter reads whichever list is
     * current.
     */
    private List<Item> items = new ArrayList<>();
    private OnSelectedListener selectedListener;
    /**
     * A value of -1 means nothing is chosen; confirming in that state reports a null item.
     */
    private int selectedPosition = -1;
    /**
     * Chooses between rows you tap to pick, which show an arrow, and rows with a checkbox plus a
     * confirm button.
     */
    private boolean singleClickSelected = false;

    public MirrorSingleSelectStandardDialog(DialogContainer container) {
        super(container);
    }

    public interface OnSelectedListener {
        void onSelectedListener(Item item);
    }

    public void initView() {
        rootLayout = findViewById(R.id.ll_root);
        titleText = findViewById(R.id.tv_title);
        recyclerView = findViewById(R.id.recycler_view);
        centerEnterButton = findViewById(R.id.tv_center_enter);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // Zero durations and turning off change animations let notifyItemChanged redraw rows at
        // once when the selection moves, with no cross-fade.
        animator.setAddDuration(0);
        animator.setChangeDuration(0);
        animator.setMoveDuration(0);
        animator.setRemoveDuration(0);
        if (animator instanceof SimpleItemAnimator){
            ((SimpleItemAnimator)animator).setSupportsChangeAnimations(false);
        }

        centerEnterButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The dialog closes even when no listener is set.
                dismiss();
                if (selectedListener != null) {
                    Item item = null;
                    // An index outside the current list, such as -1 or an index left over from a
                    // longer list, is logged and reported as a null item. The listener must
                    // therefore accept null.
                    if (selectedPosition >= 0 && selectedPosition < items.size()) {
                        item = items.get(selectedPosition);
                    } else {
                        L.e("SingleSelectStandardDialog", "mSelectedPosition: " + selectedPosition);
                    }
                    selectedListener.onSelectedListener(item);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Full width, wrapped height and bottom gravity anchor the sheet to the container's bottom
        // edge, which is where runShowAnimator slides it from.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.BOTTOM;

        setContentView(R.layout.dialog_standard_single_select, params);
        initView();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);

        rootLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_bg));

        if (this.titleText != null){
            this.titleText.setTextColor(theme.color(R.color.C_Pop_Text_Title));
        }

        // Rebinding restyles the rows, but bind takes its colors from ThemeManager's phone theme,
        // not from the theme passed in here.
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }

        centerEnterButton.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_center_bg));
        // 确定词条
        centerEnterButton.setTextColor(theme.color(R.color.C_Pop_Text_Focus));
    }

    @Override
    public void runDismissAnimator(Runnable callback) {
        // Dismissal has no animation: the shade is cleared and the callback runs immediately.
        vShade.setBackgroundColor(Color.TRANSPARENT);
        callback.run();
    }

    @Override
    public void runShowAnimator() {
        vShade.setBackgroundColor(getShadeColor());
        // With a container 800px tall, the content starts 800px down and moves to 0 over 200ms. An
        // empty rect skips the slide and leaves the content's current translation as it is.
        Rect rect = getContainerSize();
        if (!rect.isEmpty()){
            ValueAnimator animator = ValueAnimator.ofObject(new FloatEvaluator(), rect.height(), 0);
            animator.setDuration(200);
            animator.addUpdateListener(valueAnimator -> {
                float value = (float) valueAnimator.getAnimatedValue();
                contentView().setTranslationY(value);
            });
            animator.start();
        }
    }

    /**
     * 设置中心按钮文案
     */
    public void setCenterEnterText(int id) {
        setCenterEnterText(getResources().getString(id));
    }

    /**
     * 设置中心按钮文案
     */
    public void setCenterEnterText(String text) {
        this.centerEnterButton.setText(text);
    }

    /**
     * 数据
     */
    public void setData(List<Item> items) {
        // Only the first item marked selected sets the index. If no item is marked,
        // selectedPosition keeps its earlier value; for example, it stays at 3 after an earlier
        // list selected row 3.
        this.items = items;

        // 刷新选中状态
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (item.selected) {
                this.selectedPosition = i;
                break;
            }
        }

        // The adapter is created on the first call; later calls only refresh every row.
        if (this.adapter == null) {
            this.adapter = new Adapter();
            this.recyclerView.setAdapter(adapter);
        } else {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * 控件高度，单位 px
     */
    public void setHeight(int height) {
        // The height is in pixels and replaces whatever height the layout declared.
        ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
        params.height = height;
        rootLayout.setLayoutParams(params);
    }

    public void setOnSelectedListener(OnSelectedListener selectedListener) {
        this.selectedListener = selectedListener;
    }

    /**
     * 点击任意item selected=true
     */
    public void setSingleClickSelected(boolean singleClickSelected) {
        // bind reads this flag, so rows already bound keep their old mode until they are bound
        // again. Calling this before setData makes every row bind in the new mode.
        this.singleClickSelected = singleClickSelected;
        centerEnterButton.setVisibility(singleClickSelected ? View.GONE : View.VISIBLE);
    }

    public void setTitle(int id) {
        setTitle(getResources().getString(id));
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    /**
     * object is a free payload the caller attaches. selected is read only by setData to seed the
     * selection; choices made in the dialog never write back to it.
     */
    public static class Item {
        Object object;
        String title;
        boolean selected;

        public Item(String title, boolean selected) {
            this.title = title;
            this.selected = selected;
        }

        public Object getObject() {
            return object;
        }

        public void setObject(Object object) {
            this.object = object;
        }

        public String getTitle() {
            return title;
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        private final CheckBox checkBox;
        private final ConstraintLayout container;
        private final TextView titleText;
        private final ImageView arrowIcon;

        public ViewHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.tv_title);
            checkBox = itemView.findViewById(R.id.cb_selected);
            container = itemView.findViewById(R.id.cl_root);
            arrowIcon = itemView.findViewById(R.id.img_arrow);
        }

        void bind(Item item, int position) {
            titleText.setText(item.title);
            checkBox.setOnCheckedChangeListener(null);
            // The checked state comes from selectedPosition, not from item.selected, so only one
            // row shows as checked.
            checkBox.setChecked(selectedPosition == position);

            Theme careTheme = ThemeManager.get().getPhoneTheme();
            titleText.setTextColor(careTheme.color(R.color.C_Pop_Text_Main));
            checkBox.setButtonDrawable(careTheme.drawable(getContext(), R.drawable.theme_mp_common_ic_selected));
            container.setBackground(careTheme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));

            // A tap dismisses the dialog and reports this row only when a listener is set; with no
            // listener, taps do nothing.
            if (singleClickSelected) {
                container.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (selectedListener != null) {
                            dismiss();
                            selectedListener.onSelectedListener(item);
                        }
                    }
                });

                checkBox.setVisibility(View.INVISIBLE);
                arrowIcon.setVisibility(View.VISIBLE);
            } else {
                checkBox.setVisibility(View.VISIBLE);
                arrowIcon.setVisibility(View.INVISIBLE);
                // setChecked above runs before this listener is attached, so binding does not fire
                // the listener for the new row. The listener from a recycled holder's previous row
                // is cleared before that call.
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // Records an analytics action with the checkbox's view path and its new state.
                    MobclickAgent.onAction(NewMotion.GLOBAL_STATUS ,  OnSingleClickListener.getViewPath(buttonView) + "-" + isChecked);
                    if (isChecked) {
                        // Suppose row 1 is selected and the user checks row 4. The old index 1 is
                        // kept, selectedPosition becomes 4, and both rows are refreshed, so row 1
                        // is unchecked. Unchecking a box leaves selectedPosition unchanged.
                        int selectedPosition1 = selectedPosition;
                        selectedPosition = position;
                        if (selectedPosition1 >= 0 && selectedPosition1 < items.size()) {
                            adapter.notifyItemChanged(selectedPosition1);
                        }
                        adapter.notifyItemChanged(selectedPosition);
                    }
                });
            }
        }
    }

    private class Adapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public int getItemCount() {
            // The count reads the current list directly, so a list passed to setData shows up on
            // the next refresh.
            return items.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            Item item = items.get(position);
            viewHolder.bind(item, position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing the parent with attach set to false gives the row the parent's layout
            // params, and RecyclerView adds the view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_standard_single_select_item, parent, false);
            return new ViewHolder(view);
        }
    }
}
