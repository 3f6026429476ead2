/*
 * Shows a two-button reminder dialog whose texts and actions depend on a type given through
 * setType. Type 0 offers a trial application, type 2 warns that the trial is about to end and
 * shows the remaining days from ConnectPro, and any other type says the membership has expired;
 * types other than 0 also set a static flag on ConnectProView. Both buttons dismiss first and then
 * report to the OnTrialFreeActionListener: OK calls onPurchase with the type and uid, and cancel
 * calls onApplyTrial for type 0 and onPurchaseLater otherwise. Theme changes repaint backgrounds,
 * text colours and divider lines.
 */
package net.fennora.sytaren.system.pay.view;

import android.view.View;
import android.widget.TextView;

import net.fennora.sytaren.common.dialog.VirtualBaseDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogLayer;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.pay.ConnectPro;
import net.fennora.sytaren.system.pay.CustomChargeManger;
import net.fennora.sytaren.system.pay.inter.TrialFreeInterface;
import net.fennora.sytaren.theme.Theme;

/**
 * description: 体验提醒弹窗
 */

public class TrialFreeDialog extends VirtualBaseDialog implements TrialFreeInterface {
    private TextView tvTitle;
    private TextView tvContent;
    private TextView tvCancel;
    private TextView tvSure;

    protected View vLineTitle , vLineContent , vLineBtn;
    protected View mRoot;
    /**
     * Chooses the texts in setType and which callback the cancel button fires; 0 until setType
     * runs.
     */
    private int type;

    private TrialFreeInterface.OnTrialFreeActionListener trialFreeActionListener;
    /**
     * Empty until setType supplies a uid; passed to onPurchase.
     */
    private String mUid = "";

    public TrialFreeDialog(VirtualDialogLayer dialogLayer) {
        super(dialogLayer);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The layout must be set before initView so that its findViewById calls resolve.
        setContentView(R.layout.dialog_trial_free_port);

        initView();
    }

    @Override
    public void setTrialFreeActionListener(TrialFreeInterface.OnTrialFreeActionListener listener) {
        trialFreeActionListener = listener;
    }

    /**
     * 初始化布局
     */
    public void initView() {
        tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);
        tvCancel = findViewById(R.id.tv_cancel);
        tvSure = findViewById(R.id.tv_ok);

        mRoot = findViewById(R.id.ll_root);
        vLineTitle = findViewById(R.id.line_title);
        vLineContent = findViewById(R.id.line_content);
        vLineBtn = findViewById(R.id.line_button);

        //限时体验
        tvTitle.setText("限时体验");

        initListener();
    }

    @Override
    public void onDismiss(int type) {
        super.onDismiss(type);
        // The listener hears about each dismissal that reaches this method, whatever its type
        // argument.
        if (trialFreeActionListener != null) {
            trialFreeActionListener.onDismiss();
        }
    }

    /**
     * 点击事件
     */
    private void initListener() {
        // One single-click listener serves both buttons and dispatches on the clicked view's id.
        OnSingleClickListener singleClickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                int workId = v.getId();
                if (R.id.tv_ok == workId) {
                    // The dialog closes before the listener runs, so the listener can open other
                    // UI without this dialog on top.
                    dismiss();
                    if (trialFreeActionListener != null) {
                        // The third argument is always 1, whatever the dialog type.
                        trialFreeActionListener.onPurchase(getContext() ,type , 1 , mUid);
                    }
                } else if (R.id.tv_cancel == workId) {
                    dismiss();
                    if (trialFreeActionListener != null) {
                        // Only type 0 maps cancel to a trial application; type 2 and the expired
                        // case both map it to onPurchaseLater.
                        if (type == 0) { //体验申请
                            trialFreeActionListener.onApplyTrial();

                        } else { //过期提醒
                            trialFreeActionListener.onPurchaseLater();
                        }

                    }
                }
            }
        };

        tvCancel.setOnClickListener(singleClickListener);
        tvSure.setOnClickListener(singleClickListener);
    }

    @Override
    public void setType(int type , String uid) {
        this.type = type;
        mUid = uid;
        // type and uid are stored even before the views exist, so click behaviour follows the type
        // while the texts keep their defaults.
        if (tvSure != null && tvContent != null && tvTitle != null) {
            switch (type) {
                case 0: { //体验申请
                    // Fills the trial-success string with ConnectPro.TOTAL_DAYS as text.
                    tvContent.setText(String.format(getResources().getString(R.string.connect_pro_trial_success), String.valueOf(ConnectPro.TOTAL_DAYS)));
                    tvSure.setText(getResources().getString(R.string.to_apply));
                    tvCancel.setText(getResources().getString(R.string.to_use_connect_pro));

                    tvTitle.setText(getResources().getString(R.string.open_membership));
                    break;
                }
                case 2: { //剩余天数提醒
                    ConnectPro connectPro = CustomChargeManger.getInstance().getConnectPro();
                    // With no ConnectPro instance the content text is left unchanged.
                    if (connectPro != null) {
                        tvContent.setText(String.format(getResources().getString(R.string.connect_pro_trial_last_days), String.valueOf(connectPro.getDays())));
                    }
                    tvCancel.setText(getResources().getString(R.string.to_continue_trial));
                    tvSure.setText(getResources().getString(R.string.to_apply));

                    tvTitle.setText(getResources().getString(R.string.membership_is_about_to_expire));

                    // Static flag shared with ConnectProView recording that the last-days reminder
                    // was shown.
                    ConnectProView.isLastRemind = true;
                    break;
                }
                // Covers type 1 and any other value not matched above, treating them all as
                // expired.
                default: {
                    tvTitle.setText(getResources().getString(R.string.membership_is_expire));
                    tvContent.setText(getResources().getString(R.string.trial_end_please_purchase));

                    tvSure.setText(getResources().getString(R.string.to_pay));
                    tvCancel.setText(getResources().getString(R.string.purchase_later));
                    ConnectProView.isOverRemind = true;
                    break;
                }
            }
        }
    }

    @Override
    public void setNotCancel() {
        // Blocks closing both by the back key and by touches outside the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);

        // Dereferences the views from initView, so it needs onCreate to have run first.
        mRoot.setBackground(theme.drawable(getContext() , R.drawable.theme_phone_dialog_base_bg));
        tvCancel.setBackground(theme.drawable(getContext() , R.drawable.theme_phone_dialog_base_cancel_bg));
        tvCancel.setTextColor(theme.color(R.color.C_Pop_Text_Scend));
        tvSure.setBackground(theme.drawable(getContext() , R.drawable.theme_phone_dialog_base_ensure_bg));
        tvSure.setTextColor(theme.color(R.color.C_Pop_Text_Focus));
        tvTitle.setTextColor(theme.color(R.color.C_Pop_Text_Title));
        tvContent.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        vLineTitle.setBackgroundColor(theme.color(R.color.C_Pop_Line));
        vLineContent.setBackgroundColor(theme.color(R.color.C_Pop_Line));
        vLineBtn.setBackgroundColor(theme.color(R.color.C_Pop_Line));
    }

}
