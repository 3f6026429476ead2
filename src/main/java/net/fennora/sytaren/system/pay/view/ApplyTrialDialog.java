/*
 * Shows a two-button trial or purchase prompt inside a virtual dialog layer and reports the user's
 * choice to a TrialFreeInterface listener. onCreate inflates the layout and binds the views
 * through initView, which then wires both buttons to one shared single-click handler. The stored
 * type decides what the OK button reports: 0 calls onApplyTrial, and any other value calls
 * onPurchaseLater. setType also fills in the trial texts when type is 0 and the views exist.
 * Dismissal forwards onDismiss to the listener when one is set, and theme changes recolor every
 * bound view.
 */
package net.fennora.sytaren.system.pay.view;

import android.view.View;
import android.widget.TextView;

import net.fennora.sytaren.common.dialog.VirtualBaseDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogLayer;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.pay.ConnectPro;
import net.fennora.sytaren.system.pay.inter.TrialFreeInterface;
import net.fennora.sytaren.theme.Theme;

/**
 * 试用
 */
public class ApplyTrialDialog extends VirtualBaseDialog implements TrialFreeInterface {

    private TrialFreeInterface.OnTrialFreeActionListener trialFreeActionListener;
    private TextView tvTittle = null;
    private TextView tvContent = null;
    private TextView tvCancel = null;
    private TextView tvSure = null;
    /**
     * Defaults to 0, so the OK button applies for the trial unless setType chose otherwise.
     */
    private int type =0;
    protected View vRoot;
    protected View vLineTitle;
    protected View vLineContent;
    protected View vLineBtn;

    public ApplyTrialDialog(VirtualDialogLayer dialogLayer) {
        super(dialogLayer);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The layout must be set before initView, because its findViewById lookups need the
        // inflated views.
        setContentView(R.layout.dialog_trial_free_port);
        initView();
    }

    @Override
    public void setTrialFreeActionListener(TrialFreeInterface.OnTrialFreeActionListener actionListener){
        trialFreeActionListener = actionListener;
    }

    public void initView() {
        tvTittle=findViewById(R.id.tv_title);
        tvContent=findViewById(R.id.tv_content);
        tvCancel=findViewById(R.id.tv_cancel);
        tvSure =  findViewById(R.id.tv_ok);
        // This is the initial title; setType with type 0 later replaces it with a resource string.
        tvTittle.setText("限时体验");
        vRoot = findViewById(R.id.ll_root);
        vLineTitle = findViewById(R.id.line_title);
        vLineContent = findViewById(R.id.line_content);
        vLineBtn = findViewById(R.id.line_button);
        // Listeners are attached only after the buttons are found, since tvCancel and tvSure are
        // null before that.
        initListener();
    }

    @Override
    public void onDismiss(int why) {
        super.onDismiss(why);
        // The listener is optional; if none is set, the callback is simply skipped.
        if(trialFreeActionListener!=null){
            trialFreeActionListener.onDismiss();
        }
    }

    private void initListener(){
        // One listener serves both buttons and tells them apart by view id.
        OnSingleClickListener buttonListener =new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                int viewId = v.getId();
                if (R.id.tv_cancel == viewId) {
                    dismiss();
                } else if (R.id.tv_ok == viewId) {
                    // The dialog closes before the callback runs, and it closes even when no
                    // listener is set.
                    dismiss();
                    if(trialFreeActionListener==null) return;
                    // Any nonzero type, not only 1, takes the purchase path.
                    if(type==0){
                        trialFreeActionListener.onApplyTrial();
                    }else{
                        trialFreeActionListener.onPurchaseLater();
                    }
                }
            }
        };
        tvCancel.setOnClickListener(buttonListener);
        tvSure.setOnClickListener(buttonListener);
    }

    /**
     *
     * @param type 0:免费体验 ，1:充值
     */
    @Override
    public void setType(int type,String content) {
       this.type=type;
       // Before onCreate the views are still null, so only the type is stored; the OK button still
       // reads it.
       if(tvSure ==null || tvContent==null || tvTittle==null) return;
       // Only type 0 rewrites the texts; other types keep whatever the views already show.
       if(type==0){
           // The trial length ConnectPro.TOTAL_DAYS is turned into text and substituted into the
           // content format string.
           tvContent.setText(String.format(getResources().getString(R.string.apply_connect_pro_content), String.valueOf(ConnectPro.TOTAL_DAYS)));
           tvSure.setText(getResources().getString(R.string.to_use_connect_pro));
           tvCancel.setText(getResources().getString(R.string.cancel_text));
           tvTittle.setText(getResources().getString(R.string.free_trial));
       }
    }

    @Override
    public void setNotCancel() {
        setCancelable(false);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Assumes initView has already run, because the view fields stay null until onCreate.
        vRoot.setBackground(theme.drawable(getContext(),R.drawable.theme_phone_dialog_base_bg));
        tvCancel.setBackground(theme.drawable(getContext(),R.drawable.theme_phone_dialog_base_cancel_bg));
        tvCancel.setTextColor(theme.color(R.color.C_Pop_Text_Scend));
        tvSure.setBackground(theme.drawable(getContext(),R.drawable.theme_phone_dialog_base_ensure_bg));
        tvSure.setTextColor(theme.color(R.color.C_Pop_Text_Focus));
        tvTittle.setTextColor(theme.color(R.color.C_Pop_Text_Title));
        tvContent.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        vLineTitle.setBackgroundColor(theme.color(R.color.C_Pop_Line));
        vLineContent.setBackgroundColor(theme.color(R.color.C_Pop_Line));
        vLineBtn.setBackgroundColor(theme.color(R.color.C_Pop_Line));
    }
}
