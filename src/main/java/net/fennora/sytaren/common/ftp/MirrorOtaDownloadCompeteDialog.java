/*
 * Modal dialog listing the items whose download has finished, with one confirm button that closes
 * it and hands the list to an OnActionListener. addDownloadCompleteData appends one item to a
 * MirrorOtaItemAdapter and resizes the list to show at most three rows. Views are looked up in
 * initView during onCreate, so adding data, setting the title or theme changes need onCreate to
 * have run first.
 */
package net.fennora.sytaren.common.ftp;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.mirror.DialogContainer;
import net.fennora.sytaren.common.base.mirror.EcMirrorDialog;
import net.fennora.sytaren.common.httpapi.model.CheckUpdateOtaUpdateData;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.OutlineProvider;

public class MirrorOtaDownloadCompeteDialog extends EcMirrorDialog {

    public MirrorOtaDownloadCompeteDialog(final DialogContainer container) {
        super(container);
    }

    private TextView titleView;
    private TextView enterView;

    private ListView listView;

    private View rootView, bottomView;

    private final MirrorOtaItemAdapter adapter = new MirrorOtaItemAdapter();

    private OnActionListener actionListener;

    /**
     * Caps the visible height at three 54dp rows; with five items at density 2.0 the list is 3 *
     * 108 = 324 px tall and scrolls. The adapter is set again on each call so the new row is
     * shown.
     */
    public void addDownloadCompleteData(CheckUpdateOtaUpdateData item) {
        adapter.addItem(item);
        int itemCount = adapter.getItems().size();
        if (itemCount >= 3) {
            itemCount = 3;
        }
        int dpHeight = 54;
        int itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpHeight, getResources().getDisplayMetrics());// item = 54dp;
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        layoutParams.height = itemCount * itemHeight;
        listView.setLayoutParams(layoutParams);
        listView.setAdapter(adapter);
    }

    /**
     * Back and outside taps are ignored, so the confirm button is the only way to close it.
     */
    @Override
    public boolean cancelable() {
        return false;
    }

    @Override
    public boolean canceledOnTouchOutside() {
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.setContentView(R.layout.dialog_mirror_ota_download_complete);
        this.initView();
    }

    public void initView() {
        rootView = findViewById(R.id.root_dialog_view);
        titleView = (TextView) findViewById(R.id.tv_title);
        listView = (ListView) findViewById(R.id.lv_select);
        bottomView = findViewById(R.id.v_bottom);
        enterView = (TextView) findViewById(R.id.tv_enter);
        // Dismisses before notifying, and passes the adapter's whole item list.
        enterView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if (actionListener != null) {
                    actionListener.onEnterClick(adapter.getItems());
                }
            }
        });

        OutlineProvider.clipRoundRect(rootView, R.dimen.r_2);
    }

    /**
     * Recolours background, button bar and texts from the theme's popup palette.
     */
    @Override
    public void onThemeChanged(final Theme theme) {
        rootView.setBackgroundColor(theme.color(R.color.c_popup_bg));
        bottomView.setBackgroundColor(theme.color(R.color.c_popup_btn));
        titleView.setTextColor(theme.color(R.color.c_t1));
        enterView.setTextColor(theme.color(R.color.c_t_popup));
    }

    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public void setTitle(int resId) {
        this.titleView.setText(resId);
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
    }

    public interface OnActionListener {
        void onEnterClick(List<CheckUpdateOtaUpdateData> items);
    }
}
