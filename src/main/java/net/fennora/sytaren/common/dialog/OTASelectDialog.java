/*
 * Shows a bottom sheet listing OTA update packages with icon, name, version and size, and lets the
 * user cancel or confirm. onCreate inflates the sheet at the bottom and binds its views.
 * setDataList appends packages, sizes the list for at most two rows, and attaches or refreshes the
 * inner adapter. The confirm button hands the whole accumulated list to the OnActionListener.
 * Showing slides the sheet up over 200 ms and dismissing clears the shade at once. Rows read the
 * phone theme each time they are bound, so a theme change only needs an adapter refresh.
 */
package net.fennora.sytaren.common.dialog;

import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.httpapi.model.CheckUpdateOtaUpdateData;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.OtaUtils;

public class OTASelectDialog extends VirtualBaseDialog {

    private View rootView;

    private TextView titleView;

    private ListView listView;
    /**
     * The adapter is created lazily on the first setDataList call, so it is null until then and
     * onThemeChanged skips the refresh.
     */
    private MyAdapter adapter;

    private TextView cancelButton;
    private TextView enterButton;
    private View actionLine;

    private OnActionListener actionListener;

    /**
     * This is the backing list for the adapter. It is only ever appended to, so repeated
     * setDataList calls accumulate entries.
     */
    private List<CheckUpdateOtaUpdateData> dataList = new ArrayList<>();

    public OTASelectDialog(VirtualDialogLayer dialogLayer) {
        super(dialogLayer);
    }

    @Override
    public boolean canceledOnTouchOutside() {
        return false;
    }

    @Override
    public boolean dismissOnEasyConnected() {
        return false;
    }

    public void initView() {
        rootView = findViewById(R.id.root_dialog_view);
        titleView = findViewById(R.id.tv_title);
        listView = findViewById(R.id.lv_select);

        cancelButton = findViewById(R.id.tv_cancel);
        enterButton = findViewById(R.id.tv_enter);

        actionLine = findViewById(R.id.line_action);

        cancelButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Both buttons here notify the listener before dismissing.
                if (actionListener != null) {
                    actionListener.onCancel();
                }
                dismiss();
            }
        });

        enterButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (actionListener != null) {
                    // This passes every entry of dataList. The dialog keeps no per-row selection,
                    // so the listener gets the full set given to setDataList.
                    actionListener.onSelect(dataList);
                }
                dismiss();
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();

        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        frameLayoutParams.gravity = Gravity.BOTTOM;
        setContentView(R.layout.dialog_ota_select, frameLayoutParams);
        initView();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        rootView.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_bg));
        titleView.setTextColor(theme.color(R.color.C_Pop_Text_Title));
        cancelButton.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_cancel_bg));
        cancelButton.setTextColor(theme.color(R.color.C_Pop_Text_Scend));
        enterButton.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_ensure_bg));
        enterButton.setTextColor(theme.color(R.color.C_Pop_Text_Focus));
        actionLine.setBackgroundColor(theme.color(R.color.C_Pop_Line));
        // Rows take their colors from ThemeManager's phone theme inside getView, not from this
        // theme argument, so redrawing them is enough.
        BaseAdapter baseAdapter = adapter;
        if (baseAdapter != null) {
            baseAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void runDismissAnimator(Runnable end) {
        vShade.setBackgroundColor(Color.TRANSPARENT);
        end.run();
    }

    @Override
    public void runShowAnimator() {
        vShade.setBackgroundColor(getBackgroundShaderColor());

        Rect rect = getContainerSize();
        // An empty container rectangle leaves no height to slide from, so the shade color is set
        // but the content stays in place.
        if (rect.isEmpty()) {
            return;
        }

        // Animates translationY from the container height down to 0 over 200 ms. For a 600 px
        // container, the sheet starts 600 px below its resting place and rises to it.
        ValueAnimator valueAnimator = ValueAnimator
                .ofObject(new FloatEvaluator(), rect.height(), 0);
        valueAnimator.setDuration(200);
        valueAnimator.addUpdateListener(valueAnimator1 -> {
            float value = (float) valueAnimator1.getAnimatedValue();
            contentView().setTranslationY(value);
        });
        valueAnimator.start();
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setDataList(List<CheckUpdateOtaUpdateData> dataList) {
        // Appends rather than replaces: calling this twice with three items each leaves six rows.
        this.dataList.addAll(dataList);
        int size = this.dataList.size();
        int maxShowCount = 2;
        // Caps the visible rows at two. With five packages the list is two rows tall and scrolls,
        // with one it is one row, and with none its height becomes 0.
        if (size < maxShowCount) {
            maxShowCount = size;
        }
        int itemHeight = 80;
        // Converts 80 dp to pixels; at a density of 2.0 that is 160 px, so two rows give a 320 px
        // list. This must run after onCreate because listView is bound there.
        itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                itemHeight, getResources().getDisplayMetrics());
        ViewGroup.LayoutParams lp = listView.getLayoutParams();
        lp.height = itemHeight * maxShowCount;
        listView.setLayoutParams(lp);

        if (adapter == null) {
            adapter = new MyAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void setTitle(int titleRes) {
        titleView.setText(titleRes);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public interface OnActionListener {
        void onCancel();

        void onSelect(List<CheckUpdateOtaUpdateData> checkedList);
    }

    static class MyHolder {
        ImageView icon;
        TextView nameView;
        TextView versionView;
        TextView sizeView;
        View lineView;
    }

    class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return dataList == null ? 0 : dataList.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself, not the data item.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            MyHolder myHolder;
            // View-holder reuse: a freshly inflated row stores its child views in its tag, and
            // recycled rows read them back instead of searching again.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(
                        R.layout.item_ota_select, viewGroup, false);
                myHolder = new MyHolder();
                myHolder.icon = view.findViewById(R.id.iv_icon);
                myHolder.nameView = view.findViewById(R.id.tv_name);
                myHolder.versionView = view.findViewById(R.id.tv_version);
                myHolder.sizeView = view.findViewById(R.id.tv_size);
                myHolder.lineView = view.findViewById(R.id.v_line);
                view.setTag(myHolder);
            } else {
                myHolder = (MyHolder) view.getTag();
            }

            CheckUpdateOtaUpdateData item = dataList.get(i);
            // A null entry leaves the row showing whatever a recycled view last displayed.
            if (item != null) {
                Glide.with(getContext())
                        .load(item.getIcon())
                        .into(myHolder.icon);

                // pkgSize is formatted by OtaUtils and prefixed with a size label; the version
                // line below gets a version label the same way.
                myHolder.sizeView.setText("大小:" + OtaUtils.formatFileSize(item.getPkgSize()));
                myHolder.nameView.setText(item.getName());
                myHolder.versionView.setText("版本号:" + item.getVersionCodeDesc());

                Theme phoneTheme = ThemeManager.get().getPhoneTheme();
                view.setBackground(phoneTheme.drawable(getContext(),
                        R.drawable.theme_selector_round_c_popup_bg));
                myHolder.nameView.setTextColor(phoneTheme.color(R.color.C_Pop_Text_Main));
                myHolder.sizeView.setTextColor(phoneTheme.color(R.color.C_Pop_Text_Scend));
                myHolder.versionView.setTextColor(phoneTheme.color(R.color.C_Pop_Text_Scend));
                myHolder.lineView.setBackgroundColor(phoneTheme.color(R.color.C_Pop_Line));
            }
            return view;
        }
    }
}
