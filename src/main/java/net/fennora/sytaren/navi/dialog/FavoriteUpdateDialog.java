/*
 * Shows a centred dialog for one favourite and reports the picked action to a
 * FavoriteDriverView.OnActionListener. setAddress and onCreate can come in either order, because
 * both call bind, and bind waits until both the views and an address exist. A click always
 * dismisses the dialog first, then passes the address (and, for pin and rename, the position) to
 * the listener. onEasyConnected dims and disables the rename option.
 */
package net.fennora.sytaren.navi.dialog;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.dialog.VirtualBaseDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogLayer;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.view.FavoriteDriverView;
import net.fennora.sytaren.theme.Theme;

/**
 * Actions on one favourite: 置顶 / 取消置顶, 重命名, 删除. Renaming needs the phone's keyboard, so
 * it is off while the phone's screen is shown in the car.
 */
public class FavoriteUpdateDialog extends VirtualBaseDialog {
    private View rootView;
    private TextView titleText;
    private TextView stickText;
    private TextView renameText;
    private TextView deleteText;
    private FavoriteDriverView.OnActionListener actionListener;
    private SearchAddress address;
    /**
     * The index handed over with the address. It is passed back unchanged to the pin and rename
     * callbacks, but not to delete.
     */
    private int position;

    public FavoriteUpdateDialog(VirtualDialogLayer dialogLayer) {
        super(dialogLayer);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        setContentView(R.layout.dialog_favorite_update, lp);
        rootView = findViewById(R.id.ll_favorite_update_root);
        titleText = findViewById(R.id.tv_favorite_update_title);
        stickText = findViewById(R.id.tv_favorite_stick);
        renameText = findViewById(R.id.tv_favorite_rename);
        deleteText = findViewById(R.id.tv_favorite_delete);
        OnSingleClickListener clickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The dialog closes on any option before the checks, so it still closes when no
                // listener or address is set.
                dismiss();
                if (actionListener == null || address == null) return;
                if (v == stickText) {
                    // The flag is the requested new state: an isStick of 1 gives false (unpin),
                    // and any other value gives true (pin).
                    actionListener.onFavoriteStickClick(address, address.getIsStick() != 1, position);
                } else if (v == renameText) {
                    actionListener.onFavoriteShowRenameView(address, position);
                } else if (v == deleteText) {
                    actionListener.onFavoriteDeleteClick(address);
                }
            }
        };
        stickText.setOnClickListener(clickListener);
        renameText.setOnClickListener(clickListener);
        deleteText.setOnClickListener(clickListener);
        // This covers a setAddress call made before onCreate, when bind returned early because the
        // views did not exist yet.
        bind();
    }

    private void bind() {
        if (titleText == null || address == null) return;
        // A non-empty new_name wins. With name "Central Station" and an empty new_name, the title
        // shows "Central Station".
        String name = address.getNew_name() != null && !address.getNew_name().isEmpty() ? address.getNew_name() : address.getName();
        titleText.setText(name);
        // The label offers the opposite of the current pin state.
        stickText.setText(address.getIsStick() == 1 ? R.string.favorite_cancel_stick : R.string.favorite_stick);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        if (rootView == null) return;
        rootView.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_bg));
        int color = theme.color(R.color.C_Pop_Text_Main);
        // The title takes its own colour key, while the three options share the main text colour.
        titleText.setTextColor(theme.color(R.color.C_Pop_Text_Title));
        stickText.setTextColor(color);
        renameText.setTextColor(color);
        deleteText.setTextColor(color);
    }

    public void setActionListener(FavoriteDriverView.OnActionListener listener) {
        this.actionListener = listener;
    }

    public void setAddress(SearchAddress address, int position) {
        this.address = address;
        this.position = position;
        // Rebinds so that an already built dialog shows the newly given address and its pin label.
        bind();
    }

    /** While the phone's screen is on the car, renaming (keyboard) is off. */
    public void onEasyConnected(boolean connected) {
        // Before onCreate the rename view does not exist, so this call changes nothing.
        if (renameText != null) {
            renameText.setEnabled(!connected);
            // Alpha 0.4 shows the disabled option dimmed. Full alpha returns when the phone
            // disconnects.
            renameText.setAlpha(connected ? 0.4f : 1f);
        }
    }
}
