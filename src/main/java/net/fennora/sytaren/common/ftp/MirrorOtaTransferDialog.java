/*
 * Modal dialog asking the user to confirm a list of update items, with cancel and confirm buttons
 * that each close it and report to an OnActionListener. Items are appended by setTransferDataList
 * into a MirrorOtaItemAdapter. initView, run from onCreate, wires the buttons and limits the
 * list's height to a share of the container, so the title and buttons stay visible however many
 * items there are. Views must exist before setTitle, setTransferDataList or onThemeChanged are
 * called.
 */
package net.fennora.sytaren.common.ftp;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.util.List;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.mirror.DialogContainer;
import net.fennora.sytaren.common.base.mirror.EcMirrorDialog;
import net.fennora.sytaren.common.httpapi.model.CheckUpdateOtaUpdateData;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.OutlineProvider;

public class MirrorOtaTransferDialog extends EcMirrorDialog {

    public MirrorOtaTransferDialog(final DialogContainer container) {
        super(container);
    }

    private TextView titleView;
    private TextView cancelView;
    private TextView enterView;

    private ListView listView;
    private View dividerView;
    private ConstraintLayout rootLayout;

    private final MirrorOtaItemAdapter adapter = new MirrorOtaItemAdapter();

    private OnActionListener actionListener;

    /**
     * Back and outside taps are ignored, so one of the two buttons must be used.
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
        this.setContentView(R.layout.dialog_mirror_ota_transfer);
        this.initView();
    }

    public void initView() {
        rootLayout = (ConstraintLayout) findViewById(R.id.root_dialog_view);
        titleView = (TextView) findViewById(R.id.tv_title);
        listView = (ListView) findViewById(R.id.lv_select);
        dividerView = findViewById(R.id.line_divider);
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        enterView = (TextView) findViewById(R.id.tv_enter);
        // Both buttons dismiss before notifying the listener; confirm passes the adapter's full
        // item list.
        cancelView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if (actionListener != null) {
                    actionListener.onCancel();
                }
            }
        });
        enterView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if (actionListener != null) {
                    actionListener.onEnterClick(adapter.getItems());
                }
            }
        });

        OutlineProvider.clipRoundRect(rootLayout, R.dimen.r_2);

        // The list may take 80% of the container height, or 50% in landscape when the mirror
        // screen type is 2.
        float heightRatio = 0.8f;
        boolean isLand = OrientationManager.get().isLand(getContext());
        int type = OrientationManager.get().getMirrorScreenType();
        if (isLand && type == 2) {
            heightRatio = 0.5f;
        }

        // Twice the dialog title height is reserved, for the title row and the button row.
        float titleHeight = 2* DimenUtil.getDimension(getContext(), R.dimen.mirror_dialog_title_height);
        // For example a 1000 px container with a 60 px title height gives 1000 * 0.8 - 120 = 680
        // px.
        int maxHeight = (int) (getContainerSize().height() * heightRatio - titleHeight);
        // The cap is applied as a constraint on the list inside the root ConstraintLayout, so
        // shorter lists keep their natural height.
        ConstraintSet cs = new ConstraintSet();
        cs.clone(rootLayout);
        cs.constrainMaxHeight(R.id.lv_select, maxHeight);
        cs.applyTo(rootLayout);
    }

    @Override
    public void onThemeChanged(final Theme theme) {
        rootLayout.setBackgroundColor(theme.color(R.color.c_popup_bg));
        titleView.setTextColor(theme.color(R.color.c_t1));
        cancelView.setTextColor(theme.color(R.color.c_t1));
        enterView.setTextColor(theme.color(R.color.c_t_popup));
        dividerView.setBackgroundColor(theme.color(R.color.c_l4));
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

    /**
     * Appends to any items already present, then sets the adapter so the list shows them.
     */
    public void setTransferDataList(List<CheckUpdateOtaUpdateData> data) {
        this.adapter.addItems(data);
        this.listView.setAdapter(adapter);
    }

    public interface OnActionListener {
        void onEnterClick(List<CheckUpdateOtaUpdateData> items);
        void onCancel();
    }
}
