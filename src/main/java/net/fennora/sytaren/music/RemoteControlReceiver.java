/*
 * Handles media-button broadcasts on platform versions below Lollipop, turning each key release
 * into a message on the media player handler from CustomAudioManager. While
 * MusicPlayerStatusManager reports a lock, events are dropped unless the saved headset setting
 * sends the button to speech or talkie.
 */
package net.fennora.sytaren.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;

import net.fennora.sytaren.music.manager.CustomAudioManager;
import net.fennora.sytaren.music.manager.MusicServiceManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class RemoteControlReceiver extends BroadcastReceiver {
    private final String TAG = "RemoteControlReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // On Lollipop and newer, the broadcast is ignored completely here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                L.d(TAG, "ACTION_MEDIA_BUTTON");
                // Defaults to the pause/play option when nothing is saved, so with no saved
                // choice, events are not let through while locked.
                String headSetChoose = SpUtil.getString(context, "headset_choose", context.getString(R.string.headset_control_pause_play));
                boolean interceptEvent = headSetChoose.equals(context.getString(R.string.headset_control_speech)) || headSetChoose.equals(context.getString(R.string.headset_control_talkie));
                if (MusicPlayerStatusManager.isLocked() && !interceptEvent) {
                    return;
                }
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                Handler mediaPlayerHandler = CustomAudioManager.get().getMediaPlayerHandler();
                // Only the key release is handled, so one press sends one message instead of one
                // for each of the down and up events.
                if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                    int keyCode = event.getKeyCode();
                    // Message ids: 131083 play, 131084 pause, 131086 delayed loading, 131079 next, 131080 previous
                    switch (keyCode) {
                        // No break here: the headset hook falls through into the play/pause toggle
                        // below.
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            L.e(TAG, "KEYCODE_HEADSETHOOK");
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            L.d(TAG, "KEYCODE_MEDIA_PLAY_PAUSE");
                            // Toggles on the current playing state; pausing also removes any
                            // pending delayed-loading message so it is not handled after the
                            // pause.
                            if (MusicServiceManager.get().isPlaying()){
                                mediaPlayerHandler.removeMessages(131086);
                                mediaPlayerHandler.sendEmptyMessage(131084);
                            } else {
                                mediaPlayerHandler.sendEmptyMessage(131083);
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            L.d(TAG, "KEYCODE_MEDIA_PLAY");
                            mediaPlayerHandler.sendEmptyMessage(131083);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            L.d(TAG, "KEYCODE_MEDIA_PAUSE");
                            mediaPlayerHandler.removeMessages(131086);
                            mediaPlayerHandler.sendEmptyMessage(131084);
                            break;
                        // Stop is handled exactly like pause, including the removal of the
                        // delayed-loading message.
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            L.e(TAG, "KEYCODE_MEDIA_STOP");
                            mediaPlayerHandler.removeMessages(131086);
                            mediaPlayerHandler.sendEmptyMessage(131084);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            L.d(TAG, "KEYCODE_MEDIA_NEXT");
                            mediaPlayerHandler.sendEmptyMessage(131079);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            L.d(TAG, "KEYCODE_MEDIA_PREVIOUS");
                            mediaPlayerHandler.sendEmptyMessage(131080);
                            break;
                    }
                }
            }
        }
    }
}
