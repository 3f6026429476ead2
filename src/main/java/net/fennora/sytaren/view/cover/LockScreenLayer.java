package net.fennora.sytaren.view.cover;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.layer.VmBaseLayer;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LockScreenLayer extends BaseLayer {
    public static final String SP_KEY = "lock_screen_key";
    /**
     * Set after the spoken prompt is started and cleared by reset(); while it is true, broadcast()
     * does nothing.
     */
    public static boolean mIsBroadCast;
    /**
     * Set in onCreate and cleared by reset(); destroying the layer does not clear it, so
     * showPage() will not add it again until reset() runs.
     */
    public static boolean mIsShowing;

    public static void broadcast(Context context) {
        if (mIsBroadCast) {
            L.d("LockScreenLayer", "lock screen is broad in this lifecycle");
            return;
        }
        // When the voice presenter is alive, nothing is spoken and mIsBroadCast stays false, so a
        // later call can still speak the prompt.
        if (VoicePresenter.getPresenter().isAlive()) {
            L.d("LockScreenLayer", "skip broadcast when voice is alive");
            return;
        }
        TTSPresenter.getPresenter(context).directionSpeak(context.getString(R.string.tts_unlock_screen));
        mIsBroadCast = true;
    }

    public static void reset() {
        mIsShowing = false;
        mIsBroadCast = false;
    }

    public static void showPage() {
        // No layer is added while a VmBaseLayer is on top, and mIsShowing is left unchanged.
        if (LayerManager.get().getTop() instanceof VmBaseLayer) {
            L.d("LockScreenLayer", "current in vm layer, not show LockScreenLayer");
            return;
        }
        if (mIsShowing) {
            L.d("LockScreenLayer", "lock screen is already show in this lifecycle");
            return;
        }
        // mIsShowing only becomes true once the new layer's onCreate runs, not at this point.
        LayerManager.get().add(new LockScreenLayer());
    }

    private View rootView;
    private TextView titleView;
    private ImageView logoImageView;
    private TextView contentView;
    private TextView knowView;
    private CheckBox reminderCheckBox;
    private TextView reminderTextView;

    @Override
    public String TAG() {
        return "LockScreenLayer";
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_lock_screen;
    }

    @Override
    public int containerId() {
        return net.fennora.sytaren.speech.R.id.mirror_full_container;
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        mIsShowing = true;
        rootView = view.findViewById(R.id.cl_root);
        titleView = view.findViewById(R.id.tv_title);
        logoImageView = view.findViewById(R.id.iv_logo);
        contentView = view.findViewById(R.id.tv_content);
        knowView = view.findViewById(R.id.tv_know);
        reminderCheckBox = view.findViewById(R.id.cb_not_reminder);
        reminderTextView = view.findViewById(R.id.tv_not_reminder);

        knowView.setOnClickListener(v -> {
            if (reminderCheckBox.isChecked()) {
                // True is written only when the box is ticked; an unticked box leaves any earlier
                // value under SP_KEY unchanged.
                SpUtil.put(getContext(), SP_KEY, true);
            }
            finish();
        });

        // The check stops the same instance from registering with EventBus twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The current dark theme is applied here; onThemeChanged uses the view fields, so this
        // call must come after they are found.
        onThemeChanged(ThemeManager.get().forceGetDarkTheme());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * This receives every String posted on the default EventBus, but only "phone_screen_on" closes
     * the layer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String text) {
        if (TextUtils.equals(text, "phone_screen_on")) {
            finish();
        }
    }

    @Override
    public boolean useThemeListenerBySelf() {
        return true;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Each view's colors and drawables are looked up by resource id in the given theme.
        rootView.setBackgroundColor(theme.color(R.color.c_bg3));
        titleView.setTextColor(theme.color(R.color.c_t12));
        logoImageView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_img_lock));
        contentView.setTextColor(theme.color(R.color.c_t12));
        knowView.setTextColor(theme.color(R.color.c_t3));
        knowView.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_lock_button));
        reminderCheckBox.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_third_ic_checkbox));
        reminderTextView.setTextColor(theme.color(R.color.c_t13));
    }
}
