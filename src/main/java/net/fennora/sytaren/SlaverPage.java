/*
 * Turns spoken or wake-word commands into a page id, plus the spoken reply and action for opening
 * or closing that page. process() runs free text through the regex patterns, and dispatchMvw()
 * compares exact wake-word phrases. Both leave the chosen id in pendingPage and pass it to
 * resolveVoiceResult or resolveLaunchResult, which fill a PageSlaverResult with a result code,
 * spoken text and the switchEasyConnect flag. The listener registered in initSlaverTools reaches
 * the same resolvers for page actions coming from TxzBizDefault. PageSlaverResult.doAction later
 * reads the shared pendingPage field, so it acts on whatever page the latest resolution left
 * there.
 */
package net.fennora.sytaren;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.regex.Pattern;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.layer.VmBaseLayer;
import net.fennora.sytaren.mirror.MirrorTalkieCard;
import net.fennora.sytaren.music.data.source.local.QPlayController;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_STANDARD_PAGES;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_OPEN_BLUETOOTH_PHONE;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.inter.MvwForSlaverListener;
import net.fennora.sytaren.speech.inter.TxzBusiness;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.speech.txz.TxzBizDefault;
import net.fennora.sytaren.utils.BlueToothPhoneTools;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;
import net.fennora.sytaren.utils.SlaverOpenHelper;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.utils.WechatUtil;

public class SlaverPage extends VoiceSlaver implements MvwForSlaverListener, ECP_C2P_STANDARD_PAGES {
	/**
	 * Each pattern is used with matches(), so the whole recognized text must fit: an optional
	 * pronoun, optional 想 and 要, a verb from 打开, 返回 or 进入, then the page word. For example 我想打开音乐
	 * matches, while 打开本地音乐 does not, because 本地 sits between the verb and 音乐.
	 */
	private static final Pattern musicPattern = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:打开|返回|进入)(?:音乐)");
	private static final Pattern mapPattern = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:打开|返回|进入)(地图|导航)");
	private static final Pattern localMusicPattern = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:打开|返回|进入)(?:本地音乐)");
	private static final Pattern phonePattern = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:打开|返回|进入)电话");
	private static final Pattern talkiePattern = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:打开|返回|进入)(对讲|兑奖)");
	private static final Pattern wechatPattern = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:打开|返回|进入)微信(助手)?");
	/**
	 * Unlike the others, this has no pronoun prefix and no alternative verb; with matches() it
	 * accepts only 打开消 or 打开消息, since 息 is optional.
	 */
	private static final Pattern messagePattern = Pattern.compile("^打开消息?");
	/**
	 * CASE_INSENSITIVE lets qq音乐 match as well as QQ音乐.
	 */
	private static final Pattern qqMusicPattern = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?((?:打开|返回|进入)QQ音乐)$", Pattern.CASE_INSENSITIVE);
	private static final Pattern ximalayaPattern = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:打开|返回|进入)喜马拉雅$");
	private static final Pattern radioPattern = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:打开|返回|进入)(网络)?电台");
	private static final Pattern playerPattern = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:打开|返回|进入)播放器");
	/**
	 * The verb part here is an optional 返 plus an optional 回 or 回到, so a bare 首页 matches as well
	 * as 返回主页 and 回到桌面; isConflictWord also tests this pattern.
	 */
	private static final Pattern homePattern = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?返?(?:回(到)?)?(主页|首页|桌面|主界面)");
	private static final Pattern settingsPattern = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:打开|返回|进入)互联设置");
	private static final Pattern appManagerPattern = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:打开|返回|进入)应用管理");
	private static final Pattern gamePattern = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:打开|返回|进入)游戏");
	private static final Pattern weatherPattern = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:打开|返回|进入)天气");
	private static final Pattern phoneControlPattern = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:打开|返回|进入)手机控车");
	/**
	 * The only pattern that also accepts 开启 as the verb.
	 */
	private static final Pattern parallelWorldPattern = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:打开|返回|进入|开启)平行世界");
	/**
	 * Holds the application context rather than the one passed in, so no activity is kept
	 * reachable through this object; it is used for strings, preferences and service lookups.
	 */
	private final  Context context;
	/**
	 * Page id chosen by the latest dispatchMvw, process or listener call, with -1 meaning none. It
	 * is shared with every PageSlaverResult, whose doAction reads it when it runs, and the voice
	 * resolver resets it to -1 on paths that only speak.
	 */
	private int pendingPage = -1;

	public SlaverPage(Context context) {
		this.context = context.getApplicationContext();
	}

	@Override
	public float getProcessCertainty(SRData data) {
		// Only the patterns tested here raise certainty to 1.0. Plain music, settings, game,
		// weather, phone-control and parallel-world phrases fall through to the base class, and
		// the QQ music pattern counts only while its channel is enabled.
		String text = data.getRawText();
		if (mapPattern.matcher(text).matches()
				|| localMusicPattern.matcher(text).matches()
				|| phonePattern.matcher(text).matches()
				|| wechatPattern.matcher(text).matches()
				|| messagePattern.matcher(text).matches()
				|| (ChannelUtil.isQQMusicEnable(MainApplication.getInstance()) && qqMusicPattern.matcher(text).matches())  //QQ音乐
				|| ximalayaPattern.matcher(text).matches()
				|| radioPattern.matcher(text).matches()
				|| playerPattern.matcher(text).matches()
				|| homePattern.matcher(text).matches()
				|| appManagerPattern.matcher(text).matches()) {
			return 1.0F;
		}

		// Talkie phrases count only while the talkie feature is enabled, so with it off 打开对讲 gets
		// the base class's certainty.
		if (ImDispatcher.get().isTalkieEnabled() && talkiePattern.matcher(text).matches()) {
			return 1.0f;
		}

		return super.getProcessCertainty(data);
	}

	/**
	 * Maps a fixed wake-word command to a page id and builds its launch result.
	 */
	@Override
	public VoiceSlaver.ProcessResult dispatchMvw(String contents) {
		// A fresh result starts with code None and null text. pendingPage is cleared first, so an
		// unmatched or unsupported phrase reaches the resolver as -1 and yields that empty result.
		PageSlaverResult result = new PageSlaverResult();
		pendingPage = -1;
		// Map and navigation commands return the empty result at once when navigation is
		// unsupported, skipping the resolver and its layer reset.
		if ("打开导航".equals(contents) || "打开地图".equals(contents)) {
			if (!CustomMadeManager.config().supportNavi()) {
				L.d("SlaverPage", "skip when not support nav");
				return result;
			}
			pendingPage = 1;
		} else if ("打开对讲".equals(contents)) {
			if (ImDispatcher.get().isTalkieEnabled() && CustomMadeManager.config().supportNavi()) {
				pendingPage = 4;
			}
		} else if (QQMusicApi.getInstance(context).supportQQMusic() &&
				("打开音乐".equals(contents) || "打开QQ音乐".equals(contents))) {
			pendingPage = 12;
		} else if ("打开本地音乐".equals(contents) || "打开QQ音乐".equals(contents)) {
			pendingPage = 14;
		} else if ("打开电话".equals(contents)) {
			pendingPage = 103;
		} else if ("打开喜马拉雅".equals(contents)) {
			pendingPage = 11;
		} else if ("打开网络电台".equals(contents) || "打开电台".equals(contents)) {
			pendingPage = 13;
		} else if ("打开微信助手".equals(contents) || "打开微信".equals(contents) || "打开消息".equals(contents)) {
			if (WechatUtil.isWechatEnable()) {
				pendingPage = 15;
			}
		} else if ("返回首页".equals(contents) || "回到首页".equals(contents) ||
				"回到主页".equals(contents) || "返回主页".equals(contents)) {
			pendingPage = 7;
		} else if ("打开播放器".equals(contents) || "打开播放页".equals(contents)) {
			pendingPage = 104;
		} else if ("打开应用管理".equalsIgnoreCase(contents)) {
			// App manager is set only when SlaverOpenHelper allows it, while 互联设置 just below sets
			// page 16 with no check at this point.
			if (SlaverOpenHelper.supportOpenManagerApp()) {
				pendingPage = 17;
			}
		} else if ("打开互联设置".equalsIgnoreCase(contents)) {
			pendingPage = 16;
		} else if ("打开手机控车".equalsIgnoreCase(contents)) {
			if (PXCService.getInstance(context).getPXCForCar().supportPhoneControlCar()) {
				pendingPage = 126;
			}
		} else if ("打开天气".equalsIgnoreCase(contents)) {
			// Weather visibility comes from a stored sp_show_weather preference. Its default comes
			// from KeyConfig when Config.isSdk() is true, or from isPhone() otherwise, and is
			// false whenever the custom config disables weather. For example, weather supported,
			// not SDK and isPhone() true gives a default of true, but a stored false still blocks
			// page 125.
			boolean defaultValue = false;
			if (CustomMadeManager.config().supportWeather()) {
				if (Config.isSdk()) {
					defaultValue = KeyConfig.get().supportWeather();
				} else {
					defaultValue = PermissionCheck.isPhone();
				}
			}
			boolean isSupport = SpUtil.getBoolean(context, "sp_show_weather", defaultValue);
			L.d("SlaverPage", "weather defaultValue = " + defaultValue + ", support" + isSupport);
			if (isSupport) {
				pendingPage = 125;
			}
		} else if ("打开游戏".equalsIgnoreCase(contents)) {
			boolean isSupport = SpUtil.supportGame(context);
			L.d("SlaverPage", "game support" + isSupport);
			if (isSupport) {
				pendingPage = 124;
			}
		} else if ("打开平行世界".equals(contents)) {
			// Parallel world needs VM support plus either an active car connection or permission
			// to use the VM on the phone alone; the connection state is logged whenever VM is
			// supported.
			if (VMBridge.getImpl().supportVM()) {
				boolean isConnecting = PXCService.getInstance(context).getPXCForCar().isConnecting();
				if (isConnecting || VMBridge.getImpl().isAllowUseVmPhoneOnly()) {
					pendingPage = 100;
				}
				L.d("SlaverPage", "isConnecting = " + isConnecting);
			}
		}
		// The wake-word path always uses the launch resolver with isOpen true.
		return resolveLaunchResult(result, pendingPage, true);
	}

	/**
	 * Matches the recognized text against the page patterns; a later match overrides an earlier one.
	 */
	@Override
	public VoiceSlaver.ProcessResult process(SRData data, boolean isSoundWakeUp) {
		// Unlike dispatchMvw, every pattern is tested in turn and each match overwrites
		// pendingPage, so the last matching test in this order decides the page.
		pendingPage = -1;
		PageSlaverResult result = new PageSlaverResult();
		String text = data.getRawText();
		// A map phrase with navigation unsupported returns the empty result at once, before any
		// later pattern is tried.
		if (mapPattern.matcher(text).matches()) {
			if (!CustomMadeManager.config().supportNavi()) {
				L.d("SlaverPage", "skip when not support nav");
				return result;
			}
			pendingPage = 1;
		}
		// Both music flags are computed up front because the local-music step below reuses
		// matchMusic.
		boolean matchMusic = musicPattern.matcher(text).matches();
		boolean matchQQMusic = qqMusicPattern.matcher(text).matches();
		if (QQMusicApi.getInstance(MainApplication.getInstance()).supportQQMusic() && (matchQQMusic || matchMusic)) {
			pendingPage = 12;
		}
		boolean matchLocalMusic = localMusicPattern.matcher(text).matches();
		// local music, or plain music when QQ music did not take it
		if (matchLocalMusic || (pendingPage != 12 && matchMusic)) pendingPage = 14;
		if (phonePattern.matcher(text).matches()) {
			pendingPage = 103;
		}
		// As in dispatchMvw, talkie needs both the talkie feature and navigation support.
		if (ImDispatcher.get().isTalkieEnabled() && CustomMadeManager.config().supportNavi() && talkiePattern.matcher(text).matches()) {
			pendingPage = 4;
		}
		// Ximalaya and radio are ignored when Config.isLHU() or Config.isMotorGy() is true;
		// isMotorGy also blocks settings, app manager and weather below.
		if (ximalayaPattern.matcher(text).matches() && !Config.isLHU() && !Config.isMotorGy()) {
			pendingPage = 11;
		}
		// WeChat assistant and message phrases both map to page 15, whose voice-resolver case
		// leaves the code at None.
		if (wechatPattern.matcher(text).matches()) {
			pendingPage = 15;
		}
		if (messagePattern.matcher(text).matches()) {
			pendingPage = 15;
		}

		if (radioPattern.matcher(text).matches() && !Config.isLHU() && !Config.isMotorGy()) {
			pendingPage = 13;
		}
		if (playerPattern.matcher(text).matches()) {
			pendingPage = 104;
		}
		if (homePattern.matcher(text).matches()) {
			pendingPage = 7;
		}
		if (settingsPattern.matcher(text).matches() && !Config.isMotorGy()) {
			pendingPage = 16;
		}
		if (appManagerPattern.matcher(text).matches() && !Config.isMotorGy()) {
			pendingPage = 17;
		}
		// Same VM and connection gate as in dispatchMvw.
		if (parallelWorldPattern.matcher(text).matches()) {
			if (VMBridge.getImpl().supportVM()) {
				boolean isConnecting = PXCService.getInstance(context).getPXCForCar().isConnecting();
				if (isConnecting || VMBridge.getImpl().isAllowUseVmPhoneOnly()) {
					pendingPage = 100;
				}
				L.d("SlaverPage", "isConnecting = " + isConnecting);
			}
		}
		// Same preference-based weather check as in dispatchMvw, with isMotorGy additionally
		// blocking it.
		if (weatherPattern.matcher(text).matches()) {
			boolean defaultValue = false;
			if (CustomMadeManager.config().supportWeather()) {
				if (Config.isSdk()) {
					defaultValue = KeyConfig.get().supportWeather();
				} else {
					defaultValue = PermissionCheck.isPhone();
				}
			}
			boolean isSupport = SpUtil.getBoolean(context, "sp_show_weather", defaultValue);
			L.d("SlaverPage", "weather defaultValue = " + defaultValue + ", support" + isSupport);
			if (isSupport && !Config.isMotorGy()) {
				pendingPage = 125;
			}
		}
		if (phoneControlPattern.matcher(text).matches()) {
			if (PXCService.getInstance(context).getPXCForCar().supportPhoneControlCar()) {
				pendingPage = 126;
			}
		}
		if (gamePattern.matcher(text).matches()) {
			boolean isSupport = SpUtil.supportGame(context);
			L.d("SlaverPage", "game support" + isSupport);
			if (isSupport) {
				pendingPage = 124;
			}
		}
		// Recognition results go through the voice resolver, whose refusal paths speak and clear
		// pendingPage.
		return resolveVoiceResult(result, pendingPage, true);
	}

	/**
	 * Fills result for page; it serves wake words, and listener calls made while the voice
	 * presenter is not alive. Cases either mark Succeed, usually with switchEasyConnect, or leave
	 * code None, and a spoken hint may accompany success. Unlike resolveVoiceResult, refusals here
	 * return code TTS without clearing pendingPage, and doAction treats TTS as nothing to do.
	 */
	private VoiceSlaver.ProcessResult resolveLaunchResult(PageSlaverResult result, int page, final boolean isOpen) {
		PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
		switch (page) {
			case 1:
			case 125:
				// Pages 1 and 125 always succeed and switch; a missing fine-location grant only
				// adds a hint, whose wording isPhone() chooses.
				if (!PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_FINE_LOCATION)) {
					result.ttsText = context.getString(isPhone() ? net.fennora.sytaren.phone.R.string.please_open_location_permission : net.fennora.sytaren.phone.R.string.please_open_location_permission_on_phone);
				}
				result.switchEasyConnect = true;
				result.code = VoiceSlaver.ProcessResultCode.Succeed;
				break;
			case 103:
				// When the client supports Bluetooth calls but is not connected, a missing Android
				// 12 permission still counts as success with the CONNECT_BLUETOOTH action, so
				// doAction requests the permission. Otherwise only the open-bluetooth prompt is
				// spoken, with code TTS.
				if (BlueToothPhoneTools.isClientSupportBTCall() && !BlueToothPhoneTools.isClientConnected()) {
					if (BlueToothPhoneTools.isAndroid12PermissionNotGrant()) {
						result.code = VoiceSlaver.ProcessResultCode.Succeed;
						result.ttsText = context.getString(R.string.please_connect_bluetooth_and_enable_connect_nearby_devices);
						result.action = PageAction.CONNECT_BLUETOOTH;
					} else {
						result.ttsText = context.getString(R.string.open_bluetooth_title);
						result.code = VoiceSlaver.ProcessResultCode.TTS;
					}
				} else {
					// Connected, or no Bluetooth-call support: succeed silently, switching only
					// when isDAProduct() is false.
					result.code = VoiceSlaver.ProcessResultCode.Succeed;
					result.ttsText = "";
					result.switchEasyConnect = !pxcForCar.isDAProduct();
				}
				break;
			case 7:
				// Home always succeeds with no text; switchEasyConnect is true only when
				// isDAProduct() is false.
				if(PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isDAProduct()) {
					result.switchEasyConnect = false;
					result.ttsText = "";
					result.code = VoiceSlaver.ProcessResultCode.Succeed;
				} else {
					result.ttsText = "";
					result.code = VoiceSlaver.ProcessResultCode.Succeed;
					result.switchEasyConnect = true;
				}
				break;
			case 4:
				// Talkie opened while not logged in speaks the not-logged-in message and carries
				// the LOGIN action, so doAction opens the login layer instead of the page.
				if (isOpen && !SpUtil.isOnLogin(context)) {
					result.code = VoiceSlaver.ProcessResultCode.Succeed;
					result.action = PageAction.LOGIN;
					result.ttsText = context.getString(R.string.speech_not_login);
					result.switchEasyConnect = isOpen;
					break;
				}
				// When logged in or closing, the location hint is added only when a current room
				// exists and fine location is not granted.
				if (ImDispatcher.get().getCurrentRoom() != null
						&& !PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_FINE_LOCATION)) {
					result.ttsText = context.getString(isPhone() ? R.string.please_open_location_permission : R.string.please_open_location_permission_on_phone);
				}
				result.code = VoiceSlaver.ProcessResultCode.Succeed;
				result.switchEasyConnect = isOpen;
				break;
			case 14:
				result.code = VoiceSlaver.ProcessResultCode.Succeed;
				result.switchEasyConnect = true;
				// Local music succeeds either way. Without the audio read permission, the hint
				// depends on isPhone() and on whether the device runs Android 13 (TIRAMISU) or
				// later, giving four possible strings.
				if (PermissionCheck.checkPermissionGrant(PermissionCheck.getRequestPermissions(PermissionCheck.PERMISSION_READ_MEDIA_AUDIO))) {
					result.ttsText = "";
				} else {
					result.ttsText = context.getString(isPhone() ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? net.fennora.sytaren.music.R.string.please_open_rw_storage_permission_13 : net.fennora.sytaren.music.R.string.please_open_rw_storage_permission) : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? net.fennora.sytaren.music.R.string.please_open_rw_storage_permission_on_phone_13 : net.fennora.sytaren.music.R.string.please_open_rw_storage_permission_on_phone));
				}
				break;
			case 104:
				// With no MusicPlaying object the case leaves code None. With an empty current
				// music type it speaks please_play_first as TTS, so doAction skips.
				MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
				if (musicPlaying == null) {
					break;
				}
				if (!TextUtils.isEmpty(musicPlaying.getCurrentMusicType())) {
					result.code = VoiceSlaver.ProcessResultCode.Succeed;
					result.ttsText = "";
					result.switchEasyConnect = true;
				} else {
					result.code = VoiceSlaver.ProcessResultCode.TTS;
					result.ttsText = MainApplication.getInstance().getString(R.string.please_play_first);
				}
				break;
			case 11:
				// Ximalaya succeeds only when KeyConfig supports it; otherwise the code stays
				// None.
				if (KeyConfig.get().supportXMLY()) {
					result.code = VoiceSlaver.ProcessResultCode.Succeed;
					result.switchEasyConnect = true;
					result.ttsText = "";
				}
				break;
			case 13:
				// Radio succeeds only when KeyConfig supports it and either split-screen mode is
				// on or the car is connected without a virtual map. Otherwise the early break
				// leaves code None and switchEasyConnect untouched.
				boolean isRadioPlaying = MediaProjectService.getInstance().isSplitScreenMode() ||
						(PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting() &&
						!PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isVirtualMap());
				if (KeyConfig.get().supportRadio() & isRadioPlaying) {
					result.code = VoiceSlaver.ProcessResultCode.Succeed;
				} else {
					break;
				}
				result.switchEasyConnect = true;
				break;
			case 15:
				// Page 15 never succeeds here: DA products get an explicit None with switching
				// off, and other products keep the initial None.
				if (pxcForCar.isDAProduct()) {
					result.code = VoiceSlaver.ProcessResultCode.None;
					result.ttsText = "";
					result.switchEasyConnect = false;
				}
				break;
			case 12:
				// The install check runs only when the QQ music channel is enabled and pendingPage
				// is still 12. A locked or dark screen without a QQ music connection speaks
				// open_app_no_operation, and a missing app speaks speech_qq_music_not_install,
				// both as TTS; otherwise the page succeeds and switches.
				if (ChannelUtil.isQQMusicEnable(context) && pendingPage == 12) {
					if (ScreenBrightnessUtils.isScreenOffOrLocked() && !QQMusicApi.getInstance(context).isConnected()) {
						result.ttsText = MainApplication.getInstance().getString(net.fennora.sytaren.music.R.string.open_app_no_operation);
						result.code = VoiceSlaver.ProcessResultCode.TTS;
					} else {
						//检测是否安装qq音乐
						if (QPlayController.isQQMusicInstalled(MainApplication.getInstance())) {
							//频道是否开启
							if (ChannelUtil.isQQMusicEnable(MainApplication.getInstance())) {
								result.ttsText = "";
								result.code = VoiceSlaver.ProcessResultCode.Succeed;
								result.switchEasyConnect = true;
							}
						} else {
							result.code = VoiceSlaver.ProcessResultCode.TTS;
							result.ttsText = MainApplication.getInstance().getString(net.fennora.sytaren.music.R.string.speech_qq_music_not_install);
						}
					}
				} else {
					result.code = VoiceSlaver.ProcessResultCode.Succeed;
					result.switchEasyConnect = true;
					result.ttsText = "";
				}
				break;
			// Pages 110 and 116 succeed without switching.
			case 110:
			case 116:
				result.code = VoiceSlaver.ProcessResultCode.Succeed;
				result.switchEasyConnect = false;
				result.ttsText = "";
				break;
			case 16:
				// Page 16 succeeds unless Config.isFord() is true; otherwise the code stays None.
				if (!Config.isFord()) {
					result.code = VoiceSlaver.ProcessResultCode.Succeed;
					result.ttsText = "";
					result.switchEasyConnect = true;
				}
				break;
			case 105:
			case 106:
			case 107:
			case 108:
			case 109:
			case 111:
			case 112:
			case 113:
			case 114:
			case 115:
			case 117:
			case 118:
			case 119:
			case 121:
			case 122:
			case 123:
				// These listed ids succeed with switching, the same outcome the default branch
				// gives any other id except -1.
				result.code = VoiceSlaver.ProcessResultCode.Succeed;
				result.ttsText = "";
				result.switchEasyConnect = true;
				break;
			default:
				// -1 means nothing matched, so the result keeps code None and null text.
				if (page != -1) {
					result.ttsText = "";
					result.code = VoiceSlaver.ProcessResultCode.Succeed;
					result.switchEasyConnect = true;
				}
				break;
		}
		// For any real page the launch layer page is reset. When supportNiVoice() is true, a
		// success becomes Exit with empty text; doAction still runs for Exit, since it skips only
		// -1 and TTS.
		if (page != -1) {
			MirrorBasePresentation.resetLaunchLayerPage();
			if(result.code == ProcessResultCode.Succeed && supportNiVoice()) {
				result.code = VoiceSlaver.ProcessResultCode.Exit;
				result.ttsText = "";
			}
		}
		return result;
	}

	/**
	 * Voice-session counterpart of resolveLaunchResult, used by process() and by listener calls
	 * while the voice presenter is alive. It adds KeyConfig checks for phone, local music and
	 * settings when Config.isSdk() is true. Its refusal paths return Exit with spoken text and set
	 * pendingPage to -1, so a later doAction does nothing.
	 */
	private VoiceSlaver.ProcessResult resolveVoiceResult(PageSlaverResult result, int page, final boolean isOpen) {
		switch (page) {
			case 1:
			case 125:
				// The location hint is added only when ActivityStackManager still reports a
				// remaining activity.
				final Activity remainActivity = ActivityStackManager.getInstance().getLastRemainActivity();
				if (remainActivity != null && !PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_FINE_LOCATION)) {
					result.ttsText = context.getString(isPhone() ? R.string.please_open_location_permission : R.string.please_open_location_permission_on_phone);
				}
				result.switchEasyConnect = true;
				result.code = VoiceSlaver.ProcessResultCode.Succeed;
				break;
			case 103:
				// Without Config.isSdk() the phone page is always considered; with it, only if
				// KeyConfig enables telephone, else the code stays None.
				if (!Config.isSdk() || KeyConfig.get().supportTelephone()) {
					if (BlueToothPhoneTools.isClientSupportBTCall() && !BlueToothPhoneTools.isClientConnected()) {
						if (BlueToothPhoneTools.isAndroid12PermissionNotGrant()) {
							result.code = VoiceSlaver.ProcessResultCode.Succeed;
							result.ttsText = context.getString(R.string.please_connect_bluetooth_and_enable_connect_nearby_devices);
							result.action = PageAction.CONNECT_BLUETOOTH;
						} else {
							result.ttsText = context.getString(R.string.open_bluetooth_title);
							result.code = VoiceSlaver.ProcessResultCode.Exit;
							pendingPage = -1;
						}
						break;
					}

					// Past the Bluetooth gate, the call-log hint applies only when the client
					// lacks Bluetooth-call support and READ_CALL_LOG is not granted; either way
					// the page succeeds.
					result.switchEasyConnect = !PXCService.getInstance(context).getPXCForCar().isDAProduct();
					// 没有读取权限的话, 提示用户
					if (!BlueToothPhoneTools.isClientSupportBTCall()
							&& !PermissionCheck.checkPermissionGrant(Manifest.permission.READ_CALL_LOG)) {
						result.ttsText = context.getString(isPhone() ? R.string.please_open_read_calllog_permission : R.string.please_open_read_calllog_permission_on_phone);
					} else {
						result.ttsText = "";
					}
					result.code = VoiceSlaver.ProcessResultCode.Succeed;
				}
				break;
			case 7:
				if(PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isDAProduct()) {
					result.code = VoiceSlaver.ProcessResultCode.Succeed;
					result.switchEasyConnect = false;
					result.ttsText = "";
				} else {
					result.code = VoiceSlaver.ProcessResultCode.Succeed;
					result.ttsText = "";
					result.switchEasyConnect = true;
				}
				break;
			case 4: {
				// Opening while not logged in sets the LOGIN action with empty text, unlike the
				// launch path, and the result still succeeds and switches.
				if (isOpen && !SpUtil.isOnLogin(context)) {
					result.ttsText = "";
					result.action = PageAction.LOGIN;
				} else if (ImDispatcher.get().getCurrentRoom() != null
						&& !PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_FINE_LOCATION)) {
					result.ttsText = context.getString(isPhone() ? net.fennora.sytaren.phone.R.string.please_open_location_permission : net.fennora.sytaren.phone.R.string.please_open_location_permission_on_phone);
				}
				result.code = VoiceSlaver.ProcessResultCode.Succeed;
				result.switchEasyConnect = true;
				break;
			}
			case 14:
				// Local music is gated by KeyConfig only when Config.isSdk() is true; past that
				// gate it behaves like the launch resolver.
				if (!Config.isSdk() || KeyConfig.get().supportLocalMusic()) {
					result.code = VoiceSlaver.ProcessResultCode.Succeed;
					result.switchEasyConnect = true;
					if (PermissionCheck.checkPermissionGrant(PermissionCheck.getRequestPermissions(PermissionCheck.PERMISSION_READ_MEDIA_AUDIO))) {
						result.ttsText = "";
					} else {
						result.ttsText = context.getString(isPhone() ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? net.fennora.sytaren.music.R.string.please_open_rw_storage_permission_13 : net.fennora.sytaren.music.R.string.please_open_rw_storage_permission) : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? net.fennora.sytaren.music.R.string.please_open_rw_storage_permission_on_phone_13 : net.fennora.sytaren.music.R.string.please_open_rw_storage_permission_on_phone));
					}
				}
				break;
			case 104:
				MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
				if (musicPlaying == null) {
					break;
				}
				// An empty music type speaks please_play_first, exits and clears pendingPage,
				// while a null MusicPlaying leaves code None instead.
				if (TextUtils.isEmpty(musicPlaying.getCurrentMusicType())) {
					result.code = VoiceSlaver.ProcessResultCode.Exit;
					result.ttsText = MainApplication.getInstance().getString(R.string.please_play_first);
					pendingPage = -1;
				} else {
					result.code = VoiceSlaver.ProcessResultCode.Succeed;
					result.ttsText = "";
					result.switchEasyConnect = true;
				}
				break;
			case 11:
				if (KeyConfig.get().supportXMLY()) {
					result.code = VoiceSlaver.ProcessResultCode.Succeed;
					result.switchEasyConnect = true;
					result.ttsText = "";
				}
				break;
			case 13:
				// Radio here needs only KeyConfig support, without the split-screen or connection
				// test of the launch path.
				if (KeyConfig.get().supportRadio()) {
					result.code = VoiceSlaver.ProcessResultCode.Succeed;
					result.ttsText = "";
					result.switchEasyConnect = true;
				}
				break;
			// Page 15 leaves code None with pendingPage still set.
			case 15:
				break;
			case 12:
				// Same QQ music decisions as the launch resolver, without the pendingPage test;
				// refusals return Exit and clear pendingPage.
				if (ChannelUtil.isQQMusicEnable(context)) {
					if (ScreenBrightnessUtils.isScreenOffOrLocked() && !QQMusicApi.getInstance(context).isConnected()) {
						result.ttsText = MainApplication.getInstance().getString(net.fennora.sytaren.music.R.string.open_app_no_operation);
						result.code = VoiceSlaver.ProcessResultCode.Exit;
						pendingPage = -1;
					} else if (QPlayController.isQQMusicInstalled(MainApplication.getInstance())) {
						if (ChannelUtil.isQQMusicEnable(MainApplication.getInstance())) {
							result.ttsText = "";
							result.code = VoiceSlaver.ProcessResultCode.Succeed;
							result.switchEasyConnect = true;
						}
					} else {
						result.code = VoiceSlaver.ProcessResultCode.Exit;
						result.ttsText = MainApplication.getInstance().getString(net.fennora.sytaren.music.R.string.speech_qq_music_not_install);
						pendingPage = -1;
					}
				} else {
					result.code = VoiceSlaver.ProcessResultCode.Succeed;
					result.ttsText = "";
					result.switchEasyConnect = true;
				}
				break;
			case 17:
				// App manager succeeds only when SlaverOpenHelper allows it; the launch resolver
				// has no case for 17 and handles it in its default branch.
				if (SlaverOpenHelper.supportOpenManagerApp()) {
					result.code = VoiceSlaver.ProcessResultCode.Succeed;
					result.switchEasyConnect = true;
					result.ttsText = "";
				}
				break;
			case 16:
				// Page 16 needs KeyConfig settings support when Config.isSdk() is true, and
				// Config.isFord() false.
				if ((!Config.isSdk() || KeyConfig.get().supportEcSetting()) && !Config.isFord()) {
					result.code = VoiceSlaver.ProcessResultCode.Succeed;
					result.switchEasyConnect = true;
					result.ttsText = "";
				}
				break;
			case 110:
			case 116:
				result.code = VoiceSlaver.ProcessResultCode.Succeed;
				result.ttsText = "";
				result.switchEasyConnect = false;
				break;
			case 105:
			case 106:
			case 107:
			case 108:
			case 109:
			case 111:
			case 112:
			case 113:
			case 114:
			case 115:
			case 117:
			case 118:
			case 119:
			case 121:
			case 122:
			case 123:
				result.code = VoiceSlaver.ProcessResultCode.Succeed;
				result.ttsText = "";
				result.switchEasyConnect = true;
				break;
			default:
				if (page != -1) {
					result.code = VoiceSlaver.ProcessResultCode.Succeed;
					result.ttsText = "";
					result.switchEasyConnect = true;
				}
				break;
		}
		// As in the launch resolver, except that a supportNiVoice() success becomes Exit spoken
		// with getRandomUnExecutableString instead of silence.
		if (page != -1) {
			MirrorBasePresentation.resetLaunchLayerPage();
			if(result.code == ProcessResultCode.Succeed && supportNiVoice()) {
				result.code = VoiceSlaver.ProcessResultCode.Exit;
				result.ttsText = getRandomUnExecutableString(context);
			}
		}
		return result;
	}

	@Override
	public String getStatFriendlyName() {
		// Fixed label reported for statistics.
		return "页面跳转";
	}

	@Override
	public TxzBusiness initSlaverTools() {
		// Registers a listener on the TxzBizDefault singleton, whose callbacks set pendingPage and
		// reuse this class's resolvers. Results built directly in the callbacks have exit false,
		// while dealPageResult returns process()'s result, which keeps the default true.
		TxzBizDefault instance = TxzBizDefault.getInstance();
		instance.setPageActionListener(new TxzBizDefault.PageActionListener() {
			@Override
			public ProcessResult buildHomePageResult(String contents) {
				// Home shortcut: succeeds with page 7 but skips the resolver, so there is no layer
				// reset, no supportNiVoice conversion and null text.
				pendingPage = 7;
				PageSlaverResult result = new PageSlaverResult();
				result.code = VoiceSlaver.ProcessResultCode.Succeed;
				result.setExit(false);
				return result;
			}

			@Override
			public ProcessResult dealPageAction(int action, boolean isOpen) {
				pendingPage = action;
				PageSlaverResult result = new PageSlaverResult();
				result.setOpen(isOpen);
				result.setExit(false);
				// Picks the voice resolver while the voice presenter is alive and the launch
				// resolver otherwise; setOpen carries isOpen through so doAction can close a page
				// instead of opening it.
				if (VoicePresenter.getPresenter().isAlive()) {
					return resolveVoiceResult(result, action, isOpen);
				} else {
					return resolveLaunchResult(result, action, isOpen);
				}
			}

			@Override
			public ProcessResult dealPageResult(String contents) {
				// Wraps the text as SRData and runs the regular pattern matching, then clears the
				// spoken text so the caller gets only the page decision.
				SRData data = new SRData();
				data.setRawText(contents);
				PageSlaverResult pr = (PageSlaverResult) process(data, false);
				if (pr != null)
					pr.ttsText = "";
				return pr;
			}

			@Override
			public ProcessResult dealPermissionAction(int pendingAction, boolean isOpen) {
				SlaverPage.this.pendingPage = pendingAction;
				PageSlaverResult result = new PageSlaverResult();
				result.setOpen(isOpen);
				result.setExit(false);
				// The resolver fills result in place and returns that same object, so its return
				// value is not needed; the text is cleared afterwards to drop any hint.
				resolveLaunchResult(result, pendingAction, isOpen);
				result.ttsText = "";
				return result;
			}
		});
		return instance;
	}

	@Override
	public int isConflictWord(boolean isPass, String contents) {
		// Home phrases report 3 to the conflict check; everything else defers to the base class.
		if (homePattern.matcher(contents).matches()) {
			return 3;
		} else {
			return super.isConflictWord(isPass, contents);
		}
	}

	/**
	 * Side action doAction performs instead of a plain page open.
	 */
	private enum PageAction {
		NONE,
		LOGIN,
		CONNECT_BLUETOOTH,
	}

	/**
	 * Result handed back to the voice framework. ttsText and code start as null and None, open and
	 * exit start true, and switchEasyConnect is written by the resolvers. As an inner class, it
	 * reads and can change the outer pendingPage.
	 */
	class PageSlaverResult extends VoiceSlaver.ProcessResult {
		private String ttsText;
		private VoiceSlaver.ProcessResultCode code = VoiceSlaver.ProcessResultCode.None;
		private PageAction action = PageAction.NONE;
		private boolean open = true;
		private boolean exit = true;

		@Override
		public Object getObject() {
			return null;
		}

		@Override
		public VoiceSlaver.ProcessResultCode getResult() {
			return code;
		}

		@Override
		public String getTTS() {
			return ttsText;
		}

		@Override
		public boolean isExit() {
			return exit;
		}

		public void setExit(boolean exit) {
			this.exit = exit;
		}

		/**
		 * Opens or closes the resolved page, or runs the pending login / bluetooth permission action.
		 */
		@Override
		public void doAction() {
			// Reads the outer pendingPage at call time, not the page set when this result was
			// built, so a later process() or listener call changes what runs here.
			L.d("SlaverPage", "doAction()");
			final Activity lastRemainActivity = ActivityStackManager.getInstance().getLastRemainActivity();
			PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
			// -1 and TTS are the only no-op outcomes; None, Succeed and Exit all continue.
			if (pendingPage == -1 || code == ProcessResultCode.TTS) {
				return;
			}
			// The Bluetooth case only starts the connect-permission request and logs the grant;
			// the phone page itself is not opened.
			if (action == PageAction.CONNECT_BLUETOOTH) {
				PermissionCheck.startCheckPermission(PermissionCheck.PERMISSION_BLUETOOTH_CONNECT,
						isAllGranted -> L.d("SlaverPage", "bluetooth connect permission grant = " + isAllGranted));
				return;
			}

			Runnable runnable;
			if (action == PageAction.LOGIN) {
				L.d("SlaverPage", "to login");
				runnable = () -> openLoginLayer();
			} else {
				L.d("SlaverPage", "to page =" + pendingPage + " switchEasyConnect : " + switchEasyConnect + " isOpen:" + open);
				if (open) {
					// When MediaProjectService reports a DA product, home switches straight to the
					// main page and phone queues ECP_P2C_OPEN_BLUETOOTH_PHONE through
					// addSendCmdIfConnected. Page 102 is dropped when a VmBaseLayer is already on
					// top.
					if (MediaProjectService.getInstance().isDAProduct()) {
						if (pendingPage == 7) {
							pxcForCar.switchEc2MainPage("doAction SlaverPage.PAGE_HOME");
							return;
						} else if (pendingPage == 103) {
							pxcForCar.addSendCmdIfConnected(new ECP_P2C_OPEN_BLUETOOTH_PHONE(MainApplication.getInstance()));
							return;
						} else if (pendingPage == 102 && LayerManager.get().getTop() instanceof VmBaseLayer) {
							L.e("SlaverPage", "skip open when already open");
							return;
						}
					}
					// When PXCForCar reports a DA product the fragment starts at once; otherwise
					// the start is deferred through runOnVoiceDestroy.
					if (pxcForCar.isDAProduct()) {
						ActivityBridge.getImpl().shortCutStartFragment(pendingPage);
						return;
					}
					runnable = () -> ActivityBridge.getImpl().shortCutStartFragment(pendingPage);
				} else {
					// Closing needs a BaseActivity as the last remaining activity; without one
					// nothing happens.
					if (!(lastRemainActivity instanceof BaseActivity)) {
						return;
					}
					// Ids 113 through 119 are closed as page 11; for example, 115 closes 11. This
					// also rewrites the shared pendingPage.
					if (pendingPage >= 113 && pendingPage <= 119) {
						pendingPage = 11;
					}
					runnable = () -> ((BaseActivity) lastRemainActivity).closeCarPage(pendingPage);
				}
			}

			// Login, open and close runnables are all handed to runOnVoiceDestroy rather than run
			// here.
			runOnVoiceDestroy(runnable);
		}

		private void openLoginLayer() {
			Bundle bundle = new Bundle();
			// The bundle's values depend on whether ActivityBridge reports a danger fragment on
			// top, and are passed unchanged to MirrorTalkieCard.toLoginLayer.
			if (ActivityBridge.getImpl().isTopDangerFragment()) {
				bundle.putInt("show_page", 6);
				bundle.putInt("from_which", 2);

			} else {
				bundle.putInt("show_page", 0);
				bundle.putInt("KEY_LOGIN_ACTION", 1);
			}
			MirrorTalkieCard.toLoginLayer(bundle);
		}

		/**
		 * Set only by the listener callbacks; results from process() and dispatchMvw keep the
		 * default true, which opens the page.
		 */
		public void setOpen(boolean open) {
			this.open = open;
		}


	}
}
