/*
 * Shows SoundMixTrack's accumulated log together with a summary of its media and broadcast routing
 * flags. The fragment registers a listener on the shared instance so each new log string replaces
 * the text on the UI thread. It unregisters in onDestroyView. The clear button resets the instance
 * and blanks the view.
 */
package net.fennora.sytaren.system.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.fennora.sytaren.common.SoundMixTrack;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.system.R;

public class SoundMixFragment extends BaseFragment {

    private TextView txt_log;

    public static SoundMixFragment newInstance() {
        return new SoundMixFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sound_mix_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.iv_back).setOnClickListener(v -> mActivity.onBackPressed());
        txt_log = view.findViewById(R.id.txt_log);
        TextView txt_current_strategy = view.findViewById(R.id.txt_current_strategy);
        // post runs the first fill on the UI thread after the view is attached.
        txt_log.post(()->{
            txt_log.setText(SoundMixTrack.getInstance().getAllLog());
        });
        // Each listener call posts to the view, so updates coming from any thread are applied on
        // the UI thread.
        SoundMixTrack.getInstance().setListener((log)-> txt_log.post(()->txt_log.setText(log)));
        boolean musicFlag = SoundMixTrack.getInstance().getMusicFlag();
        boolean ttsFlag = SoundMixTrack.getInstance().getTTsFlag();
        // Each flag selects one of two labels. The third line appears only when both the music
        // flag and the auto-change-over-Bluetooth flag are true; otherwise that line is empty.
        String str = "媒体:" + (musicFlag ? "互联" : "手机") +
                        "\n播报:" + (!ttsFlag ? "手机" : "互联") +
                        "\n" + ((musicFlag && SoundMixTrack.getInstance().getAutoChangeMusicOverBluetoothFlag()) ? "媒体自动切蓝牙" : "") +
                        "\n";
          txt_current_strategy.setText(str);

        Button btn_clear_log = view.findViewById(R.id.btn_clear_log);
        btn_clear_log.setOnClickListener(view1 -> {
            // Resets the shared SoundMixTrack state and blanks the view without waiting for a
            // listener callback.
            SoundMixTrack.getInstance().reset();
            txt_log.setText("");
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the listener stops the shared instance from posting to this destroyed view and
        // from keeping the fragment's views referenced.
        SoundMixTrack.getInstance().setListener(null);
    }

    @Override
    public String getSelfTag() {
        return "SoundMixFragment";
    }

}
