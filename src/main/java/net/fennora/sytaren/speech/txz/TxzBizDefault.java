/*
 * Turns recognized text and page requests into page actions carried out by a PageActionListener,
 * then hands the resulting ProcessResult to VoicePresenter when it is alive, or to MvWDispatcher
 * otherwise. Home-page phrases from mvwSuccess and doShowing go through matchOpenHomePage, which
 * also switches the car display to its main page. processHomePageDomain handles objects from the
 * home-page domain. asrPage(String) maps a page name to an integer page code without needing the
 * listener, while the other paths depend on setPageActionListener having been called.
 */
package net.fennora.sytaren.speech.txz;

import android.text.TextUtils;

import java.util.regex.Pattern;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_STANDARD_PAGES;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.MvWDispatcher;
import net.fennora.sytaren.speech.inter.TxzBusiness;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.utils.L;

public class TxzBizDefault extends TxzBusiness implements ECP_C2P_STANDARD_PAGES {
	private static TxzBizDefault instance;

	private TxzBizDefault() {
	}

	/**
	 * Lazily created under a class lock with a second null check, like the other singletons here.
	 */
	public static TxzBizDefault getInstance() {
		if (instance == null) {
			synchronized (TxzBizDefault.class) {
				if (instance == null) {
					instance = new TxzBizDefault();
				}
			}
		}
		return instance;
	}

	public void setPageActionListener(PageActionListener pageListener) {
		this.pageListener = pageListener;
	}

	/**
	 * Matched against the whole text, so phrases such as 我想回到首页 or 回桌面 qualify, but extra words
	 * after them do not.
	 */
	public static final Pattern open_page_home = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?返?(?:回(到)?)?(主页|首页|桌面|主界面)");
	public static final Pattern open_page_home2 = Pattern.compile("回首页|回主页|回到首页|回到主页|首页|主页");
	private static final Pattern mapPattern = Pattern.compile("(地图|导航)");
	private static final Pattern musicPattern = Pattern.compile("(?:音乐|本地音乐)");
	private static final Pattern dialogPattern = Pattern.compile("^(对讲|兑奖)");
	private static final Pattern callPattern = Pattern.compile("^电话");
	private static final Pattern wxPattern = Pattern.compile("^微信(助手)?");
	private static final Pattern qqMusicPattern = Pattern.compile("^QQ音乐$", Pattern.CASE_INSENSITIVE);
	private static final Pattern ximalayaPattern = Pattern.compile("(^喜马拉雅$)|(^喜马拉雅FM$)");
	private static final Pattern radioPattern = Pattern.compile("^(网络)?电台");
	private static final Pattern playerPattern = Pattern.compile("^播放器");
	private static final Pattern settingPattern = Pattern.compile("设置");
	private static final Pattern appManagePattern = Pattern.compile("应用管理");
	private PageActionListener pageListener;

	private boolean matchOpenHomePage(String text) {
		if (TextUtils.isEmpty(text)) {
			return false;
		}
		// Switches only when the text is a whole home-page phrase and the listener reports
		// Succeed; true is returned only in that case.
		boolean matches = open_page_home.matcher(text).matches() || open_page_home2.matcher(text).matches();
		if (matches && pageListener.dealPageResult(text).getResult() == VoiceSlaver.ProcessResultCode.Succeed) {
			// During multi-select, callbacks waiting for speech to finish are cleared and the
			// switch waits 300 ms on the main thread.
			if(VoicePresenter.getPresenter().isMultiSelect()){
				L.d("TxzBizDefault","multi exit");
				VoiceStateProxy.get().clearAllCallBackWaitSpeechFinish();
				CBThreadPoolExecutor.runOnMainThread(() -> PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().switchEc2MainPage("TxzBizDefault.matchOpenHomePage"), 300L);
			}else {
				PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().switchEc2MainPage("TxzBizDefault.matchOpenHomePage");
			}
			return true;
		}
		return false;
	}

	public void asrPage(int page) {
		asrPage(page, true);
	}

	/**
	 * needSwitchPage false forces switchEasyConnect to false, whatever the listener set.
	 */
	public void asrPage(int page, boolean needSwitchPage) {
		if (pageListener != null) {
			VoiceSlaver.ProcessResult result = pageListener.dealPageAction(page, needSwitchPage);
			if (!needSwitchPage) {
				result.switchEasyConnect = false;
			}
			if (VoicePresenter.getPresenter().isAlive()) {
				L.e("TxzBizDefault", "result tts == " + result.getTTS());
				// A result with TTS is delivered 400 ms later; one without TTS is delivered at
				// once.
				if (result.getTTS() != null && result.getTTS().length() > 0) {
					CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(() -> VoicePresenter.getPresenter().asrTools(new SRData(), result), 400);
				} else {
					VoicePresenter.getPresenter().asrTools(new SRData(), result);
				}
			} else {
				// Without a live presenter, the result goes to MvWDispatcher.
				MvWDispatcher.get().asrTools(result);
			}
		}
	}

	/**
	 * Uppercases the text first so that Latin letters match, then returns the code of the first
	 * pattern that matches the whole text, or -1: 导航 gives 1, 本地音乐 gives 14, qq音乐 gives 12, 喜马拉雅fm
	 * gives 11 and 网络电台 gives 13.
	 */
	public int asrPage(String text) {
		text = text.toUpperCase();
		if (mapPattern.matcher(text).matches()) {
			return 1;
		} else if (musicPattern.matcher(text).matches()) {
			return 14;
		} else if (dialogPattern.matcher(text).matches()) {
			return 4;
		} else if (qqMusicPattern.matcher(text).matches()) {
			return 12;
		} else if (radioPattern.matcher(text).matches()) {
			return 13;
		} else if (ximalayaPattern.matcher(text).matches()) {
			return 11;
		} else if (playerPattern.matcher(text).matches()) {
			//打开本地播放器
			return 104;
		} else if (settingPattern.matcher(text).matches()) {
			//进入设置
			return 120;
		} else if (appManagePattern.matcher(text).matches()) {
			// 应用管理
			return 17;
		}
		return -1;
	}

	/**
	 * Unlike asrPage, delivers the result to the presenter without checking that it is alive.
	 */
	public void asrPageForPermission(int page, boolean permission) {
		if (pageListener != null) {
			VoiceSlaver.ProcessResult result = pageListener.dealPermissionAction(page, permission);
			if (!permission) {
				result.switchEasyConnect = false;
			}
			SRData srData = new SRData();
			VoicePresenter.getPresenter().asrTools(srData, result);
		}
	}

	@Override
	public String getStatFriendlyName() {
		return "页面跳转";
	}

	@Override
	public String[] getBizTypes() {
		return new String[]{"com.txznet.chat", "com.txznet.homepage"};
	}

	/**
	 * Returns true for any home-page-domain object once a listener exists and the text is
	 * non-empty, even when nothing matched, so the caller treats it as handled; other domains
	 * return false.
	 */
	public boolean processHomePageDomain(TxzShowingObject object, TxzProcessInterceptor listener) {
		String domain = object.getDomain();
		if ("com.txznet.homepage".equals(domain)) {
			if (pageListener == null) {
				L.w("TxzBizDefault", "isHomePageDomain() return false because listener is null object: " + object);
				return false;
			}
			String txt = object.getText();
			if (txt.isEmpty()) {
				L.w("TxzBizDefault", "isHomePageDomain() return false because text is empty object: " + object);
				return false;
			}
			VoiceSlaver.ProcessResult ret = pageListener.buildHomePageResult(txt);
			if (ret.getResult() == VoiceSlaver.ProcessResultCode.Succeed) {
				L.w("TxzBizDefault", "[" + domain + "] matcher back car home");
				if (VoicePresenter.getPresenter().isAlive()) {
					VoicePresenter.getPresenter().asrTools(new SRData(), ret);
				} else {
					MvWDispatcher.get().asrTools(ret);
				}
			} else {
				L.e("TxzBizDefault", "[" + domain + "] no matcher object: " + object);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean mvwSuccess(String text, final IProcessInterceptor listener) {
		if (matchOpenHomePage(text)) {
			return true;
		}
		return false;
	}

	@Override
	public void doShowing(TxzShowingObject object) {
		if (matchOpenHomePage(object.getText())) {
			L.d("TxzBizDefault", "doShowing, matchOpenHomePage");
			return;
		}
	}

	public interface PageActionListener {
		VoiceSlaver.ProcessResult buildHomePageResult(String text);
		VoiceSlaver.ProcessResult dealPageResult(String text);
		VoiceSlaver.ProcessResult dealPageAction(int page, boolean needSwitchPage);
		VoiceSlaver.ProcessResult dealPermissionAction(int page, boolean permission);

	}

}
