/*
 * Account screen for the xmly service, with a title, a back button and a logout row, recolored
 * when the theme changes. Logout goes through a confirmation dialog. On confirm it pauses the
 * player if an xmly or radio item is playing, unless the playing album has one fixed ID. It then
 * starts a history upload, removes the stored access token and pops every fragment. onThemeChanged
 * reads the view fields set in onViewCreated, so it has to run after them.
 */
package net.fennora.sytaren.music.ui.normal.xmly;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;

public class XmlyMyXmlyFragment extends BaseFragment {
    private View mDivider;
    private TextView mTitle;
    private TextView mLogout;
    private ImageView vBack;

    /**
     * One handler serves both the logout row and the back button, branching on the clicked view's
     * ID.
     */
    private final OnSingleClickListener mListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            int i = v.getId();
            if (i == R.id.fragment_xmly_my_xmly_login_out) {
                // The factory can return null, in which case the tap does nothing.
                StandardDialog dialog = VirtualDialogFactory.create(StandardDialog.class);
                if (dialog != null) {
                    dialog.setTitle("喜马拉雅");
                    dialog.setContent("确定退出当前账号吗？");
                    dialog.setActionListener(new StandardDialog.OnActionListener() {
                        @Override
                        public void onEnterClick() {
                            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                            // Pausing is limited to a player that reports it is playing while its
                            // type is xmly or radio.
                            boolean isPlaying = MusicPlayerStatusManager.isOriginalPlaying();
                            if (musicPlaying != null && isPlaying && ("xmly".equals(musicPlaying.getCurrentMusicType()) || "radio".equals(musicPlaying.getCurrentMusicType()))) {
                                AudioAlbum audioAlbum = musicPlaying.getPlayingAudioAlbum();
                                // An album with this fixed ID keeps playing through logout, and
                                // only a warning is logged.
                                if (audioAlbum != null && "1000000002".equals(audioAlbum.getId())) {
                                    L.w(getSelfTag(), "skip playPause because playing dailyListen");
                                } else {
                                    musicPlaying.playPause("BTN_CLICK");
                                }
                            }
                            // The upload is started before the token is removed, and the dialog
                            // does not wait for it to finish.
                            syncHistory();
                            // The token is removed and the stack is popped only when the host is a
                            // BaseActivity; otherwise the stored token stays in place.
                            if (mActivity instanceof BaseActivity) {
                                SpMusicUtil.remove(mActivity, "xmly_access_token");
                                ActivityBridge.getImpl().popAllFragment();
                            }
                        }
                    });
                    dialog.show();
                }

            } else if (i == R.id.fragment_xmly_my_xmly_back) {
                mActivity.onBackPressed();

            }
        }
    };

    /**
     * Subscribes with empty callbacks, so the upload's result and any error are ignored and no
     * Disposable is kept.
     */
    private void syncHistory() {
        MusicSource.get().uploadHistory().subscribe(new SingleObserver<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(Boolean aBoolean) {

            }

            @Override
            public void onError(Throwable e) {

            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_xmly_my_xmly, container, false);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        mDivider.setBackgroundColor(theme.color(R.color.C_List_Line));
        mTitle.setTextColor(theme.color(R.color.C_Text_Main));
        mLogout.setTextColor(theme.color(R.color.C_Text_Main));
        vBack.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The logout row takes clicks directly; its inner text view is looked up separately, only
        // so it can be recolored.
        view.findViewById(R.id.fragment_xmly_my_xmly_login_out).setOnClickListener(mListener);
        vBack = view.findViewById(R.id.fragment_xmly_my_xmly_back);
        vBack.setOnClickListener(mListener);
        mTitle = view.findViewById(R.id.tv_title);
        mLogout = view.findViewById(R.id.fragment_xmly_my_xmly_login_out_tv);
        mDivider = view.findViewById(R.id.fragment_xmly_my_xmly_view);
    }

    @Override
    public String getSelfTag() {
        return "XmlyMyXmlyFragment";
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
