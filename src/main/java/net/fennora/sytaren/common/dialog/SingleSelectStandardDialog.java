/*
 * Shows a bottom-anchored dialog that lists Item rows in a RecyclerView and reports the chosen one
 * through OnSelectedListener. onCreate inflates the layout and looks up the views in initView, so
 * setData, setTitle and the other setters work only after it. setData picks the starting
 * selectedPosition. In the default mode, checkbox taps move that position, and the centre button
 * dismisses and reports the item there. After setSingleClickSelected(true), tapping a row
 * dismisses and reports that row at once. The inner Adapter and ViewHolder read the outer items,
 * selectedPosition and singleClickSelected fields directly.
 */
package net.fennora.sytaren.common.dialog;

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

/**
 * 单选列表Dialog
 *
 */
public class SingleSelectStandardDialog extends VirtualBaseDialog {
    /**
     * One list row. title is the shown text, and mObject is a caller payload handed back unchanged
     * by getObject. selected is read only by setData to choose the starting row, and this class
     * never writes it after construction.
     */
    public static class Item {
        String title;
        boolean selected;
        Object mObject;

        public Item(String title, boolean selected) {
            this.title = title;
            this.selected = selected;
        }

        public Object getObject() {
            return mObject;
        }

        public String getTitle() {
            return title;
        }

        public void setObject(Object object) {
            mObject = object;
        }
    }

    public interface OnSelectedListener {
        void onSelectedListener(Item item);
    }

    private View rootLayout;
    private TextView titleView;
    private RecyclerView recyclerView;
    private TextView centerEnterButton;
    private Adapter adapter;
    private List<Item> items = new ArrayList<>();
    /**
     * Index into items of the checked row, or -1 for none. bindItem checks a row's box only when
     * its position equals this value.
     */
    private int selectedPosition = -1;
    /**
     * Read by bindItem at bind time. setSingleClickSelected does not notify the adapter, so rows
     * already bound keep their old mode until they are rebound.
     */
    private boolean singleClickSelected = false;
    private OnSelectedListener selectedListener;

    public SingleSelectStandardDialog(VirtualDialogLayer virtualDialogLayer) {
        super(virtualDialogLayer);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        setContentView(R.layout.dialog_standard_single_select, params);
        initView();
    }

    public void initView() {
        rootLayout = findViewById(R.id.ll_root);
        titleView = findViewById(R.id.tv_title);
        recyclerView = findViewById(R.id.recycler_view);
        centerEnterButton = findViewById(R.id.tv_center_enter);
        // Zero-length item animations with change animations off, so notifyItemChanged redraws the
        // old and new checkbox at once instead of cross-fading.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        itemAnimator.setAddDuration(0);
        itemAnimator.setChangeDuration(0);
        itemAnimator.setMoveDuration(0);
        itemAnimator.setRemoveDuration(0);
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        centerEnterButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Dismisses first, then reports. An out-of-range position is logged and reported
                // as null, e.g. -1 when no Item was flagged selected and no box was ticked.
                dismiss();
                if (null != selectedListener) {
                    if (selectedPosition < 0 || selectedPosition >= items.size()) {
                        L.e("SingleSelectStandardDialog", "mSelectedPosition: " + selectedPosition);
                        selectedListener.onSelectedListener(null);
                    } else {
                        selectedListener.onSelectedListener(items.get(selectedPosition));
                    }

                }
            }
        });
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // rootLayout and centerEnterButton have no null checks, so this relies on onCreate having
        // run. Rebound rows take their colors from ThemeManager's phone theme in bindItem, not
        // from the theme passed here.
        rootLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_bg));
        if (null != titleView) {
            titleView.setTextColor(theme.color(R.color.C_Pop_Text_Title));
        }
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
        centerEnterButton.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_center_bg));
        centerEnterButton.setTextColor(theme.color(R.color.C_Pop_Text_Focus));
    }

    @Override
    public void runDismissAnimator(Runnable endRunnable) {
        vShade.setBackgroundColor(Color.TRANSPARENT);
        endRunnable.run();
    }

    @Override
    public void runShowAnimator() {
        vShade.setBackgroundColor(getBackgroundShaderColor());
        // Slides the content up from below: translationY runs from the container height to 0 over
        // 200 ms, e.g. from 800 to 0 for an 800 px container. With an empty rectangle the shade is
        // still set but no slide runs.
        Rect containerSizeRect = getContainerSize();
        if (containerSizeRect.isEmpty()) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofObject(new FloatEvaluator(), containerSizeRect.height(), 0);
        animator.setDuration(200);
        animator.addUpdateListener(valueAnimator -> contentView()
                .setTranslationY((Float) valueAnimator.getAnimatedValue()));
        animator.start();
    }

    public void setCenterEnterText(int resId) {
        setCenterEnterText(getResources().getString(resId));
    }

    public void setCenterEnterText(String text) {
        centerEnterButton.setText(text);
    }

    /**
     * Keeps the caller's list object itself rather than a copy. The first flagged Item wins: for
     * flags [false, true, true], selectedPosition becomes 1. If none is flagged, selectedPosition
     * keeps its earlier value. The adapter is created on the first call and only notified after
     * that.
     */
    public void setData(List<Item> data) {
        this.items = data;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).selected) {
                selectedPosition = i;
                break;
            }
        }
        if (null == adapter) {
            adapter = new Adapter();
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void setHeight(int height) {
        ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
        params.height = height;
        rootLayout.setLayoutParams(params);
    }

    public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
        selectedListener = onSelectedListener;
    }

    /**
     * 是否设置为单击即选中
     */
    public void setSingleClickSelected(boolean singleClickSelected) {
        this.singleClickSelected = singleClickSelected;
        // In single-click mode a row tap selects and confirms, so the confirm button is removed
        // with GONE.
        centerEnterButton.setVisibility(singleClickSelected ? View.GONE : View.VISIBLE);
    }

    public void setTitle(int resId) {
        setTitle(getResources().getString(resId));
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    private class Adapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.dialog_standard_single_select_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.bindItem(items.get(position), position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        private final ConstraintLayout rootLayout;
        private final TextView titleView;
        private final CheckBox checkBox;
        private final ImageView arrowView;

        public ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_title);
            checkBox = itemView.findViewById(R.id.cb_selected);
            rootLayout = itemView.findViewById(R.id.cl_root);
            arrowView = itemView.findViewById(R.id.img_arrow);
        }

        void bindItem(Item item, int position) {
            titleView.setText(item.title);
            // A recycled holder still carries the listener of its previous row. Removing it first
            // stops setChecked from moving selectedPosition to that earlier row.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(selectedPosition == position);
            Theme theme = ThemeManager.get().getPhoneTheme();
            titleView.setTextColor(theme.color(R.color.C_Pop_Text_Main));
            checkBox.setButtonDrawable(theme.drawable(getContext(), R.drawable.theme_mp_common_ic_selected));
            if (singleClickSelected) {
                // A tap dismisses and reports only when a listener is set; without one it does
                // nothing. INVISIBLE keeps the checkbox's space beside the arrow.
                rootLayout.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        if (null != selectedListener) {
                            dismiss();
                            selectedListener.onSelectedListener(item);
                        }
                    }
                });
                checkBox.setVisibility(View.INVISIBLE);
                arrowView.setVisibility(View.VISIBLE);
            } else {
                checkBox.setVisibility(View.VISIBLE);
                arrowView.setVisibility(View.INVISIBLE);
                checkBox.setOnCheckedChangeListener((compoundButton, checked) -> {
                    MobclickAgent.onAction(NewMotion.GLOBAL_STATUS, OnSingleClickListener.getViewPath(compoundButton) + "-" + checked);
                    // Tapping the checked row would uncheck it, so it is forced back on, keeping
                    // exactly one row checked like a radio group.
                    if (selectedPosition == position) {
                        checkBox.setChecked(true);
                        return;
                    }
                    if (checked) {
                        // e.g. moving from row 2 to row 5 sets selectedPosition to 5 and refreshes
                        // both rows so their boxes rebind; an old value of -1 skips the first
                        // refresh.
                        int temp = selectedPosition;
                        selectedPosition = position;
                        if (temp >= 0 && temp < items.size()) {
                            adapter.notifyItemChanged(temp);
                        }
                        adapter.notifyItemChanged(selectedPosition);
                    }
                });
            }

        }
    }
}
