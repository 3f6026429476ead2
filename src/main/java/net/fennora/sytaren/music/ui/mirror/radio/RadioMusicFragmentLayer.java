/*
 * Hosts the radio section. onCreate places RadioMainLayer as the first child layer and finds the
 * play bar, and it resumes saved radio playback at once when the arguments carry the key-mode
 * flag. Voice commands go to the play bar for playback words, to the main layer when it is on top,
 * and to the parent class otherwise. Biz types follow the top child layer.
 */
package net.fennora.sytaren.music.ui.mirror.radio;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.ui.mirror.MirrorPlayBar;
import net.fennora.sytaren.music.ui.mirror.MusicChildLayer;
import net.fennora.sytaren.music.ui.mirror.MusicFragmentLayer;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.utils.L;

public class RadioMusicFragmentLayer extends MusicFragmentLayer {

	private MirrorPlayBar vPlayBar;
	@Override
	public int getLayoutId() {
		return R.layout.layer_music_fragment_radio;
	}

	@Override
	public String TAG() {
		return "RadioMusicFragmentLayer";
	}

	@Override
	public String[] getBizTypes() {
		// Reports the top child's biz types so the voice context follows whichever child layer is
		// showing.
		if (this.getFragmentLayerManager().getTop() instanceof MusicChildLayer) {
			return ((MusicChildLayer) this.getFragmentLayerManager().getTop()).getBizTypes();
		} else {
			return new String[]{"audio_home_page"};
		}
	}

	@Override
	public String getStatFriendlyName() {
		return TAG();
	}

	@Override
	public boolean mvwSuccess(String text, IProcessInterceptor interceptor) {
		L.e(TAG(), " text === " + text);
		// Playback words go to the play bar no matter which child is on top.
		if (OPEN_SCREEN_PLAYER.matcher(text).matches() || PLAY.matcher(text).matches() || NEXT.matcher(text).matches() || PREVIOUS.matcher(text).matches()) {
			return vPlayBar.mvwSuccess(text, interceptor);
		} else if (this.getFragmentLayerManager().getTop() instanceof RadioMainLayer) {
			return ((RadioMainLayer) this.getFragmentLayerManager().getTop()).mvwSuccess(text, interceptor);
		} else {
			return super.mvwSuccess(text,interceptor);
		}
	}

	@Override
	public void onCreate(View view) {
		super.onCreate(view);
		// Added before anything else is set up, so the main layer is on top when voice routing and
		// biz type lookups first run.
		getFragmentLayerManager().add(new RadioMainLayer());
		vPlayBar = view.findViewById(R.id.v_play_bar);
		Bundle bundle = getArguments();
		if (bundle != null && bundle.getBoolean("KEY_WL_MODE_KEY")) {
			wlModeKeyPlay();
		}
	}

	@Override
	public void wlModeKeyPlay() {
		// Resumes only when a saved radio playing record exists in preferences; otherwise it just
		// logs.
		String json = SpMusicUtil.getString(getContext(), "SP_RADIO_PLAYING_INFO", null);
		if(!TextUtils.isEmpty(json)) {
			vPlayBar.wlModeKeyPlay();
		} else {
			L.e(TAG(), "playing info null");
		}
	}
}
