/*
 * Shows a full-screen, centred picker of four audio sources and confirms the highlighted one on
 * its own after 1.5 seconds with no further input. The sources are icon views tagged with their
 * source strings and kept in a fixed order in sourceViews. setCurrentMusicSource and switchNext
 * move selectedPosition, and updateSelection marks the matching icon and restarts the delayed
 * message on TimeoutHandler. When that message arrives, onTimeout2 passes the selected tag to the
 * listener and dismisses the dialog, and dismissal clears pending messages and drops the handler.
 * onCreate must run before the setters, because initView builds the list and the handler they use.
 */
package net.fennora.sytaren.dialog;

import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.mirror.DialogContainer;
import net.fennora.sytaren.common.base.mirror.EcMirrorDialog;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.WeakReferenceHandler;

/**
 * 按键切换音源对话框
 */
public class WLModeKeyDialog extends EcMirrorDialog implements OnThemeChangedListener {
    private View rootView;
    private ImageView qqIcon, xmlyIcon, radioIcon, localIcon;
    private TextView qqName, xmlyName, radioName, localName;
    private List<ImageView> sourceViews;
    /**
     * Index into sourceViews; the setters shown keep it between 0 and 3, starting on the first
     * source.
     */
    private int selectedPosition = 0;
    private OnSelectedSourceListener sourceListener;
    /**
     * Created in initView and set to null on dismissal; after that, selection changes no longer
     * schedule a confirmation.
     */
    private TimeoutHandler timeoutHandler;

    public WLModeKeyDialog(DialogContainer dialogContainer) {
        super(dialogContainer);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        setContentView(R.layout.dialog_wl_mode_key, params);
        initView();
    }

    /**
     * Reapplies theme drawables and text colour. The dialog is registered as a theme listener in
     * initView and removed in onDismiss.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        rootView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card));
        qqIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_dock_ic_qqmusic_normal));
        xmlyIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_dock_ic_himalaya_normal));
        radioIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_dock_ic_radio_normal));
        localIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_dock_ic_music_normal));
        qqIcon.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_wl_mode_key_icon));
        xmlyIcon.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_wl_mode_key_icon));
        radioIcon.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_wl_mode_key_icon));
        localIcon.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_wl_mode_key_icon));
        int textColor = theme.color(R.color.c_t1);
        qqName.setTextColor(textColor);
        xmlyName.setTextColor(textColor);
        radioName.setTextColor(textColor);
        localName.setTextColor(textColor);
    }

    /**
     * Reports the source string tagged on the selected icon, skipping the report when no listener
     * is set. It logs instead when the index is out of range, and in both cases it then dismisses
     * the dialog.
     */
    static void onTimeout2(WLModeKeyDialog mSelf) {
        if (mSelf.selectedPosition >= 0 && mSelf.selectedPosition < mSelf.sourceViews.size()) {
            if (mSelf.sourceListener != null) {
                mSelf.sourceListener.onSelectedSource((String) mSelf.sourceViews.get(mSelf.selectedPosition).getTag());
            }
        } else {
            L.e("WLModeKeyDialog", "onTimeout() error ->>>> mSelectedPosition: " + mSelf.selectedPosition);
        }
        mSelf.dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Cancels a pending confirmation so it cannot fire after the dialog is gone. onDismiss
        // does the same, and the null check lets either one run second without error.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
    }

    @Override
    public void onDismiss(int reason) {
        super.onDismiss(reason);
        ThemeManager.get().removeThemeChangeListener(this);
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
    }

    private void updateSelection() {
        //清除原来的选中状态
        for (ImageView iv : sourceViews) {
            if (iv.isSelected()) {
                iv.setSelected(false);
            }
        }
        //设置当前的选中状态
        if (selectedPosition >= 0 && selectedPosition < sourceViews.size()) {
            sourceViews.get(selectedPosition).setSelected(true);
        }
        //延迟后自动确认当前选中的音源
        if (timeoutHandler != null) {
            // Each selection change restarts the 1500 ms countdown with message 1, the only code
            // TimeoutHandler acts on; once the handler is null, nothing is scheduled.
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler.sendEmptyMessageDelayed(1, 1500);
        }
    }
    public void initView() {
        rootView = findViewById(R.id.cl_root);
        qqIcon = findViewById(R.id.iv_qq_icon);
        xmlyIcon = findViewById(R.id.iv_xmly_icon);
        radioIcon = findViewById(R.id.iv_radio_icon);
        localIcon = findViewById(R.id.iv_local_icon);
        qqName = findViewById(R.id.tv_qq_name);
        xmlyName = findViewById(R.id.tv_xmly_name);
        radioName = findViewById(R.id.tv_radio_name);
        localName = findViewById(R.id.tv_local_name);
        // The tags are the source strings compared in setCurrentMusicSource and reported to the
        // listener. The list order below fixes the index: 0 qplay, 1 xmly, 2 radio, 3 local.
        qqIcon.setTag("qplay");
        xmlyIcon.setTag("xmly");
        radioIcon.setTag("radio");
        localIcon.setTag("local");
        sourceViews = new ArrayList<>();
        sourceViews.add(qqIcon);
        sourceViews.add(xmlyIcon);
        sourceViews.add(radioIcon);
        sourceViews.add(localIcon);
        timeoutHandler = new TimeoutHandler(this);
        ThemeManager.get().addThemeChangeListener(this);
    }

    public void setCurrentMusicSource(String source) {
        // A null or empty source selects index 3, the local source, and "radio" selects 2. A
        // non-empty string that matches no tag keeps the previous index but still restarts the
        // countdown.
        if (source != null && source.length() > 0) {
            for (int i = 0; i < sourceViews.size(); i++) {
                if (source.equals(sourceViews.get(i).getTag())) {
                    selectedPosition = i;
                    break;
                }
            }
        } else {
            selectedPosition = 3;
        }
        updateSelection();
    }

    public void setOnSelectedSourceListener(OnSelectedSourceListener listener) {
        sourceListener = listener;
    }

    /**
     * Cycles forward and wraps, so a call at 3 (local) goes back to 0 (qplay); each call restarts
     * the confirmation delay.
     */
    public void switchNext() {
        if (selectedPosition < sourceViews.size() - 1) {
            selectedPosition = selectedPosition + 1;
        } else {
            selectedPosition = 0;
        }
        updateSelection();
    }

    /**
     * Looks the dialog up through mWeakReferenceInstance and ignores the message when that lookup
     * returns null.
     */
    private static class TimeoutHandler extends WeakReferenceHandler<WLModeKeyDialog> {

        public TimeoutHandler(WLModeKeyDialog newRef) {
            super(newRef);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                WLModeKeyDialog weakRef = mWeakReferenceInstance.get();
                if (weakRef != null) {
                    WLModeKeyDialog.onTimeout2(weakRef);
                }
            }
        }
    }

    /**
     * Receives the tag string of the confirmed source, such as "radio".
     */
    public interface OnSelectedSourceListener {
        void onSelectedSource(String source);
    }
}
