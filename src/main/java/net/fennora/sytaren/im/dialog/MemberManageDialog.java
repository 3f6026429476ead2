/*
 * Shows a small centered dialog with two member actions, delete and add, and reports the chosen
 * one through OnActionListener. onCreate inflates the layout and calls initView, which wires both
 * click handlers and looks up the views that onThemeChanged recolors. So onThemeChanged and
 * setDeleteItem depend on onCreate having run first.
 */
package net.fennora.sytaren.im.dialog;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.dialog.VirtualBaseDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogLayer;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.theme.Theme;

public class MemberManageDialog extends VirtualBaseDialog {

    private LinearLayout deleteLayout;
    private LinearLayout addLayout;

    private OnActionListener actionListener;

    private View rootLayout;
    private TextView titleView;
    private View line1;
    private View line2;
    private TextView deleteMemberView;
    private TextView addMemberView;

    public MemberManageDialog(VirtualDialogLayer layer) {
        super(layer);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Wrap-content size with CENTER gravity keeps the dialog at its natural size in the middle
        // of the layer.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        this.setContentView(R.layout.dialog_member_manage, params);

        initView();
    }

    /**
     * Implemented by the caller, with one method for each row; each one is called after the dialog
     * has been dismissed.
     */
    public interface OnActionListener {
        void onDeleteClick();
        void onAddClick();
    }

    public void initView() {
        deleteLayout = (LinearLayout) findViewById(R.id.ll_delete);
        addLayout = (LinearLayout) findViewById(R.id.ll_add);

        deleteLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // The dialog closes first, and then the listener, if one is set, is told; with no
                // listener a click only closes the dialog.
                dismiss();
                if (actionListener != null) {
                    actionListener.onDeleteClick();
                }
            }
        });

        addLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                dismiss();
                if (actionListener != null) {
                    actionListener.onAddClick();
                }
            }
        });

        // These views are kept only so onThemeChanged can restyle them.
        rootLayout = findViewById(R.id.ll_root);
        titleView = (TextView) findViewById(R.id.tv_title);
        line1 = findViewById(R.id.v_line_1);
        line2 = findViewById(R.id.v_line_2);
        deleteMemberView = (TextView) findViewById(R.id.tv_delete_member);
        addMemberView = (TextView) findViewById(R.id.tv_add_member);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // The background drawable and the colors come from the theme, so a theme switch repaints
        // the open dialog.
        rootLayout.setBackground((theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_bg)));
        titleView.setTextColor(theme.color(R.color.C_Pop_Text_Title));

        // Both divider lines use the same C_Pop_Line color.
        line1.setBackgroundColor(theme.color(R.color.C_Pop_Line));
        line2.setBackgroundColor(theme.color(R.color.C_Pop_Line));

        deleteMemberView.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        addMemberView.setTextColor(theme.color(R.color.C_Pop_Text_Main));
    }

    /**
     * Can be set before or after onCreate, because the click handlers read this field only when a
     * click happens.
     */
    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * false hides the delete row with GONE, so it takes no space; deleteLayout is only assigned in
     * initView, so call this after onCreate.
     */
    public void setDeleteItem(boolean item) {
        deleteLayout.setVisibility(item ? View.VISIBLE : View.GONE);
    }
}
