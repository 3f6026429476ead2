/*
 * Shows a list of speech help entries from SpeechHelpAdapter, with a close button and a button
 * that reopens speech. Both buttons and the matching wheel keys first go back through the host
 * activity, and the speech paths then call VoiceBridge.showSpeechDialog. The context captured in
 * onAttach is cast to BaseActivity, so the host has to be one.
 */
package net.fennora.sytaren.speech;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.fennora.sytaren.ble.listener.OnWrcKeyListener;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.speech.adapter.SpeechHelpAdapter;
import net.fennora.sytaren.theme.Theme;

public final class SpeechHelpFragment extends BaseFragment implements OnWrcKeyListener{
    private ImageView closeButton;
    private ImageView speechButton;
    private ListView helpList;
    private SpeechHelpAdapter helpAdapter;
    private TextView titleView;

    /**
     * The activity given to onAttach; it is used for inflation, for the adapter, and as the
     * BaseActivity for back navigation.
     */
    private Context context;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container argument is not used.
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_speech_help, null);
        closeButton = (ImageView) view.findViewById(R.id.iv_close);
        closeButton.setOnClickListener(singleClickListener);
        speechButton = (ImageView) view.findViewById(R.id.iv_speech);
        speechButton.setOnClickListener(singleClickListener);
        helpList = (ListView) view.findViewById(R.id.lv_help_list);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        helpAdapter = new SpeechHelpAdapter(context);
        helpList.setAdapter(helpAdapter);
        ((BaseActivity)context).switchForegroundIfOnBackground();
        return view;
    }

    @Override
    public String getSelfTag() {
        return "SpeechHelpFragment";
    }

    @Override
    public boolean onLeftUpKey(int keyCode) {
        return false;
    }

    @Override
    public boolean onRightUpKey(int keyCode) {
        return false;
    }

    @Override
    public int onCenterKey(int keyCode) {
        ((BaseActivity)context).onBackPressed();
        // The center key closes help and reopens the speech dialog with arguments -1, 16 and null;
        // the click path uses -100 and 1 instead.
        VoiceBridge.getImpl().showSpeechDialog(-1, 16, null);
        return 0;
    }

    @Override
    public boolean onLeftDownKey(int keyCode) {
        // Any left-down key simulates a close click, so it runs the same listener path; it always
        // returns false.
        closeButton.performClick();
        return false;
    }

    @Override
    public boolean onRightDownKey(int keyCode) {
        // Any right-down key simulates a speech click and goes back before the dialog is reopened.
        speechButton.performClick();
        return false;
    }

    @Override
    public int onMiniCenterKey(int keyCode) {
        return 0;
    }

    @Override
    public boolean onMiniLeftKey(int keyCode) {
        return false;
    }

    @Override
    public boolean onMiniRightKey(int keyCode) {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    private OnSingleClickListener singleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            // Both buttons go back first; only the speech button then asks VoiceBridge to show the
            // speech dialog.
            if(view.getId() == R.id.iv_close){
                ((BaseActivity)context).onBackPressed();
            }else if(view.getId() == R.id.iv_speech){
                ((BaseActivity)context).onBackPressed();
                VoiceBridge.getImpl().showSpeechDialog(-100, 1, null);
            }
        }
    };

    @Override
    public void onThemeChanged(Theme theme) {
        // Only the title follows the theme, and titleView exists only after onCreateView.
        titleView.setTextColor(theme.color(R.color.C_Text_Main));
    }
}
