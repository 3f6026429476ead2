/*
 * Plays a list of video paths one after another in a VideoView inflated from this view's layout,
 * and wraps to the first path after the last. The position is a static field, so every instance
 * shares it and a new instance resumes where the last one stopped. Playback advances when a video
 * completes or when onReceiveNext is called. Both of those paths, the constructor and onCreate all
 * funnel into checkPlay2, which loads and starts the path at the current position only when that
 * position is inside the list.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.List;

import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.VideoUtil;

public class CRCP03DemoRootView extends ConstraintLayout {
    /**
     * Current position in videoPaths, or -1 when the list is empty; checkPlay2 ignores any value
     * outside 0..size-1.
     */
    private static int videoIndex;

    private VideoView videoView;
    private List<String> videoPaths;

    public CRCP03DemoRootView(Context context) {
        this(context, null);
    }

    public CRCP03DemoRootView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CRCP03DemoRootView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.view_crcp03_demo, this);
        videoView = findViewById(R.id.video_view);
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {

                return false;
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                L.d("CRCP03DemoRootView", "onError() what:" + what + ", extra:" + extra);
                return false;
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer playTTS) {

            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Wraps after the last video, e.g. with 3 paths index 2 becomes 3, then 0. With an
                // empty list -1 becomes 0, which checkPlay2 still skips.
                if (++videoIndex >= videoPaths.size()) {
                    videoIndex = 0;
                }
                checkPlay2();
            }
        });


        // The list is read after the listeners are set, and a leftover static index is kept only
        // if it still fits the new list, e.g. index 4 with 3 paths resets to 0.
        videoPaths = VideoUtil.getCRCP03VideoPathList(context.getApplicationContext());
        if (videoPaths.size() <= 0) {
            videoIndex = -1;
        } else if ((videoIndex < 0) || (videoIndex >= videoPaths.size())) {
            videoIndex = 0;
        }
        checkPlay2();
    }

    private void checkPlay2() {
        L.d("CRCP03DemoRootView", "checkPlay() videoIndex:" + videoIndex);
        if ((videoIndex >= 0) && (videoIndex < videoPaths.size())) {
            videoView.setVideoPath(videoPaths.get(videoIndex));
            videoView.start();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        // Loads the current path again, so a video already playing starts over from its beginning.
        checkPlay2();
    }

    public void onStart() {

    }

    public void onStop() {

    }


    public void onReceiveNext() {
        // Halts the current video before the index moves, so the next path is loaded into a
        // stopped player.
        videoView.suspend();
        videoView.stopPlayback();
        if (++videoIndex >= videoPaths.size()) {
            videoIndex = 0;
        }
        checkPlay2();
    }

    public void onDestroy() {
        videoView.suspend();
        videoView.stopPlayback();
    }
}
