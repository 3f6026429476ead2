/*
 * Shows a 0–100 volume percentage on a seek bar with minus and plus buttons that step by 10, saves
 * each change under the tts_setting_volume preference key, and sends the volume once the bar has
 * been still for 600 ms. onCreate binds the views, attaches the listeners and only then loads the
 * stored value, so a loaded value that differs from the bar's current progress goes through
 * onProgressChanged like a user change. Every progress change, whether from a drag, a button or
 * the load, passes through that one listener, which keeps the label, button states, preference and
 * send timer in step.
 */
package net.fennora.sytaren.system.layer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_SET_VOLUME;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.SpUtil;

public class MirrorSetVolumeLayer extends BaseLayer {

    private TextView tv_info;
    private SeekBar vSeekBar;
    private TextView tv_volume;
    private ImageView iv_less;
    private ImageView iv_add;

    @Override
    public int getLayoutId() {
        return R.layout.layer_volume_setting;
    }

    @Override
    public void onCreate(View rootView) {
        super.onCreate(rootView);
        initView(rootView);
        registListener();
        initData();
    }

    /**
     * Debounces sends: message 1 is the only code handled, and the listener clears any pending 1
     * before posting a new one, so a drag from 30 to 50 over 400 ms yields a single send 600 ms
     * after the last change. It is bound to the main looper, so the send runs on the UI thread.
     */
    private final Handler mDelaySendVolumeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                ECP_P2C_AUDIO_SET_VOLUME.sendCurrentVolume(MainApplication.getInstance());
            }
        }
    };

    private void registListener() {
        vSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                verifyEnable(progress);
                tv_volume.setText(String.format("%s%%", progress));
                // The value is stored before the send is scheduled, so the preference already
                // holds it by the time the delayed message runs.
                SpUtil.put(getContext(), "tts_setting_volume", progress);
                mDelaySendVolumeHandler.removeMessages(1);
                mDelaySendVolumeHandler.sendEmptyMessageDelayed(1, 600);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        iv_less.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Clamped at 0: from 7 the step gives -3, which becomes 0.
                int less = vSeekBar.getProgress() - 10;
                if(less < 0){
                    less = 0;
                }
                vSeekBar.setProgress(less);
            }
        });

        iv_add.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Clamped at 100: from 95 the step gives 105, which becomes 100.
                int add = vSeekBar.getProgress() + 10;
                if(add > 100){
                    add = 100;
                }
                vSeekBar.setProgress(add);
            }
        });

    }

    private void initData() {
        // Defaults to 100 when nothing has been stored yet. The label is set here directly because
        // setProgress fires the listener only when the value actually changes.
        int volume = SpUtil.getInt(getContext(), "tts_setting_volume", 100);
        tv_volume.setText(String.format("%s%%", volume));
        vSeekBar.setProgress(volume);
    }

    /**
     * Disables the button that would step past an end, the minus button at 0 and the plus button
     * at 100, and enables both in between.
     */
    private void verifyEnable(int progress){
        if(progress == 0){
            iv_less.setEnabled(false);
            iv_add.setEnabled(true);
        } else if (progress == 100){
            iv_less.setEnabled(true);
            iv_add.setEnabled(false);
        } else {
            iv_less.setEnabled(true);
            iv_add.setEnabled(true);
        }
    }


    private void initView(View rootView) {
        tv_info = rootView.findViewById(R.id.tv_info);
        vSeekBar = rootView.findViewById(R.id.seek_bar);
        tv_volume = rootView.findViewById(R.id.tv_volume);
        iv_less = rootView.findViewById(R.id.iv_less);
        iv_add = rootView.findViewById(R.id.iv_add);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        Context context = getContext();
        iv_add.setImageDrawable(theme.drawable(context, R.drawable.theme_ivi_personal_btn_add));
        iv_less.setImageDrawable(theme.drawable(context, R.drawable.theme_ivi_personal_btn_reduce));
        vSeekBar.setProgressDrawable(theme.drawable(context, R.drawable.theme_seek_bar_bg));
        tv_info.setTextColor(theme.color(R.color.c_t13));
        tv_volume.setTextColor(theme.color(R.color.c_t12));
    }

    @Override
    public String TAG() {
        return "MirrorSetVolumeLayer";
    }
}
