/*
 * Builds the radio home screen, a category list shown as a grid in portrait and as a horizontal
 * list in landscape. Taps and matching voice words both go to onClick, which adds a province layer
 * or a station layer to the fragment layer manager. onResume turns the adapter's string resource
 * ids into spoken labels stored in showEnters and registers them as the voice channel, so
 * checkEnterIndex can map recognized text back to a list position. Position 0 needs a province
 * code from getLocalCode; when no stored province matches, it first checks location permission and
 * runs a one-shot location lookup before opening the station layer.
 */
package net.fennora.sytaren.music.ui.mirror.radio;

import android.Manifest;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.ui.mirror.MusicChildLayer;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.SpUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"ResultOfMethodCallIgnored", "ConstantConditions"})
public class RadioMainLayer extends MusicChildLayer {

	// Used with matches(), so the whole recognized text must be one of the two exit phrases, which
	// are also the last two wake words below.
	private static final Pattern EXIT_MUSIC = Pattern.compile("(退出|关闭)音乐");

	private RadioLayerAdapter mRadioCategoryAdapter;
	// Display labels of the adapter entries in list order, filled in onResume; index i here is the
	// position that onClick receives.
	private String[] showEnters;

	@Override
	public int getLayoutId() {
		// The layout depends on orientation; onCreate picks the matching layout manager for the
		// same check.
		if (OrientationManager.get().isLand(getContext())) {
			return R.layout.layer_radio_main_x;
		}
		return R.layout.layer_radio_main_y;
	}

	@Override
	public String TAG() {
		return "RadioMainLayer";
	}

	@Override
	public String[] getBizTypes() {
		return new String[]{"audio_home_page"};
	}

	@Override
	public List<String> getMvwWords() {
		return Arrays.asList(
				"本地台",
				"省市台",
				"网络台",
				"最近收听",
				"退出音乐",
				"关闭音乐"
		);
	}

	@Override
	public String getStatFriendlyName() {
		return TAG();
	}

	@Override
	public boolean mvwSuccess(String text, IProcessInterceptor interceptor) {
		L.d(TAG(), "asrControl()  text == " + text);
		if (EXIT_MUSIC.matcher(text).matches()) {
			MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
			if (musicPlaying != null && MusicPlayerStatusManager.isOriginalPlaying()) {
				if ("qplay".equals(musicPlaying.getCurrentMusicType())) {
					QQMusicApi.getInstance(getContext()).pause("ASR");
				} else {
					musicPlaying.playPause("ASR");
				}
			}
			LayerManager.get().pressMirrorBack();
			return true;
		} else if (IVoiceController.BACK.matcher(text).matches()) {
			LayerManager.get().pressMirrorBack();
			return true;
		} else {
			int index = checkEnterIndex(text);
			if (index != -1) {
				onClick(index);
				return true;
			}
		}
		return false;
	}

	// Uses exact string comparison, so text equal to showEnters[2] yields 2. Returns -1 when
	// nothing matches or before onResume has filled the array.
	private int checkEnterIndex(String text) {
		if (showEnters != null) {
			for (int i = 0; i < showEnters.length; i++) {
				if (showEnters[i].equals(text)) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public void onCreate(View view) {
		super.onCreate(view);
		RecyclerView recyclerView = view.findViewById(R.id.layer_xmly_main_recycle_view);
		if (OrientationManager.get().isLand(getContext())) {
			recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		} else {
			recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3, RecyclerView.VERTICAL, false));
		}
		mRadioCategoryAdapter = new RadioLayerAdapter();
		// Taps and voice matches share this handler, so both follow the same network and location
		// rules.
		mRadioCategoryAdapter.setListener(this::onClick);
		recyclerView.setAdapter(mRadioCategoryAdapter);
	}

	// Without a network only position 1 continues; every other position shows a toast and stops.
	// The bundle always carries the position and a display name. Position 0 also gets the province
	// code, position 1 opens the province layer, and all others open RadioLayer.
	private void onClick(int position) {
		if (!NetUtils.isOpenNetWork(getContext()) && position != 1) {
			MToast.show(R.string.stander_network_avoid);
			return;
		}
		if (getFragmentLayerManager() != null) {
			final Bundle bundle = new Bundle();
			bundle.putInt("LIST_POSITION", position);
			if (position == 0) {
				bundle.putString("PROVINCE_CODE", getLocalCode());
				bundle.putString("PROVINCE_NAME", getContext().getString(R.string.local_radio));
			} else if (position == 1) {
				bundle.putString("PROVINCE_NAME", getContext().getString(R.string.province_radio));
			} else if (position == 2) {
				bundle.putString("PROVINCE_NAME", getContext().getString(R.string.network_radio));
			} else {
				bundle.putString("PROVINCE_NAME", getContext().getString(R.string.history_radio));
			}
			if (position == 1) {
				getFragmentLayerManager().add(new ProvinceRadioLayer(), bundle);
			} else {
				String localCode = getLocalCode();
				L.e(TAG(), "localCode: " + localCode);
				// "1" is getLocalCode's fallback when no stored province matched. A location
				// lookup is run, and getLocalCode is called again in its callback before the layer
				// opens.
				if (position == 0 && TextUtils.equals("1", localCode)) {
					boolean permissionGrant = PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_FINE_LOCATION);
					boolean locationEnabled = NetUtils.isLocationEnabled(getContext());
					L.e(TAG(), "permissionGrant: " + permissionGrant + ", locationEnabled: " + locationEnabled);
					if (!permissionGrant) {
						// The callback receives the permission result. When permission is granted,
						// the layer opens only after a successful lookup.
						PermissionCheck.startCheckPermission(13, granted -> {
							if (granted) {
								NaviBridge.getImpl().startLbsOnce(located -> {
									if (located) {
										// Overwrites the fallback code put into the bundle at the
										// start with the value read after the lookup.
										bundle.putString("PROVINCE_CODE", getLocalCode());
										getFragmentLayerManager().add(new RadioLayer(), bundle);
									} else {
										L.e(TAG(), "startLbsOnce fail");
									}
								});
							} else {
								// When permission is refused, a toast appears only if the location
								// switch is also off.
								if (!locationEnabled) {
									MToast.show(R.string.radio_no_location_switch);
								}
							}
						});
					} else {
						// Permission is already held here, so only the location switch can block
						// the lookup.
						if (!locationEnabled) {
							MToast.show(R.string.radio_no_location_switch);
						} else if (TextUtils.equals("1", localCode)) {
							NaviBridge.getImpl().startLbsOnce(located -> {
								if (located) {
									bundle.putString("PROVINCE_CODE", getLocalCode());
									getFragmentLayerManager().add(new RadioLayer(), bundle);
								}
							});
						}
					}
				} else {
					getFragmentLayerManager().add(new RadioLayer(), bundle);
				}
			}
		}
	}

	// Finds the first entry in the embedded table whose name appears inside the stored "province"
	// preference and returns that entry's code as a string. Because contains() is used, a stored
	// value longer than the table name still matches. Returns "1" when the preference is empty,
	// when no entry matches, or when parsing fails.
	private String getLocalCode() {
		try {
			JSONArray json = new JSONArray("[{\"id\":1,\"code\":110000,\"name\":\"北京\"},{\"id\":2,\"code\":120000,\"name\":\"天津\"},{\"id\":5,\"code\":130000,\"name\":\"河北\"},{\"id\":6,\"code\":140000,\"name\":\"山西\"},{\"id\":32,\"code\":150000,\"name\":\"内蒙古\"},{\"id\":8,\"code\":210000,\"name\":\"辽宁\"},{\"id\":9,\"code\":220000,\"name\":\"吉林\"},{\"id\":10,\"code\":230000,\"name\":\"黑龙江\"},{\"id\":3,\"code\":310000,\"name\":\"上海\"},{\"id\":11,\"code\":320000,\"name\":\"江苏\"},{\"id\":12,\"code\":330000,\"name\":\"浙江\"},{\"id\":13,\"code\":340000,\"name\":\"安徽\"},{\"id\":14,\"code\":350000,\"name\":\"福建\"},{\"id\":15,\"code\":360000,\"name\":\"江西\"},{\"id\":16,\"code\":370000,\"name\":\"山东\"},{\"id\":17,\"code\":410000,\"name\":\"河南\"},{\"id\":18,\"code\":420000,\"name\":\"湖北\"},{\"id\":19,\"code\":430000,\"name\":\"湖南\"},{\"id\":20,\"code\":440000,\"name\":\"广东\"},{\"id\":28,\"code\":450000,\"name\":\"广西\"},{\"id\":24,\"code\":460000,\"name\":\"海南\"},{\"id\":4,\"code\":500000,\"name\":\"重庆\"},{\"id\":22,\"code\":510000,\"name\":\"四川\"},{\"id\":23,\"code\":520000,\"name\":\"贵州\"},{\"id\":25,\"code\":530000,\"name\":\"云南\"},{\"id\":29,\"code\":540000,\"name\":\"西藏\"},{\"id\":27,\"code\":610000,\"name\":\"陕西\"},{\"id\":21,\"code\":620000,\"name\":\"甘肃\"},{\"id\":26,\"code\":630000,\"name\":\"青海\"},{\"id\":30,\"code\":640000,\"name\":\"宁夏\"},{\"id\":31,\"code\":650000,\"name\":\"新疆\"}]");
			String provinceName = SpUtil.getString(getContext(), "province", "");
			if (!TextUtils.isEmpty(provinceName)) {
				for (int i = 0; i < json.length(); i++) {
					JSONObject obj = json.getJSONObject(i);
					String name = String.valueOf(obj.get("name"));
					String code = String.valueOf(obj.get("code"));
					if (provinceName.contains(name)) {
						return code;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "1";
	}

	@Override
	public void onResume() {
		super.onResume();
		// Labels are rebuilt on every resume, so showEnters and the registered voice channel
		// reflect the current resources and the adapter's current entries.
		if (mRadioCategoryAdapter != null && mRadioCategoryAdapter.getmStrings().length > 0) {
			int[] enterName = mRadioCategoryAdapter.getmStrings();
			showEnters = new String[enterName.length];
			for (int i = 0; i < showEnters.length; ++i) {
				showEnters[i] = getContext().getResources().getString(enterName[i]);
			}
			EngineManager.getSettings().regAudioChannel("audio_home_page", showEnters);
		}
	}

	@Override
	public void onThemeChanged(Theme theme) {
		// Rebinds every row so the list redraws with the new theme.
		if (mRadioCategoryAdapter != null) {
			mRadioCategoryAdapter.notifyDataSetChanged();
		}
	}
}
