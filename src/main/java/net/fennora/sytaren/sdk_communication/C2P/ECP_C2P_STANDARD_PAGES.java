/*
 * Defines the integer page and action identifiers used when the car asks the phone to open a
 * screen or run an action. ECP_C2P_SWITCH_TO_APP_PAGE implements this interface, so these names
 * are available there without qualification.
 */
package net.fennora.sytaren.sdk_communication.C2P;

/**
 * Fields of an interface are implicitly public static final. Any implementing class inherits them
 * as plain names, and int constants like these are inlined where they are used, so a changed value
 * takes effect only in code compiled against the new value.
 */
public interface ECP_C2P_STANDARD_PAGES {

	//以下为标准界面
	public static final int ECP_APP_PAGE_NAVIGATION = 1;//跳到导航界面
	public static final int ECP_APP_PAGE_MUSIC = 2;//跳到音乐界面
	public static final int ECP_APP_PAGE_VR = 3;//语音识别界面
	public static final int ECP_APP_PAGE_TALKIE = 4;//对讲界面

	/**
	 * The navigation shortcuts 5 to 10 and the music sources 11 to 14 continue the numbering
	 * straight after the basic pages 1 to 4.
	 */
	public static final int ECP_APP_PAGE_NAVI_HOME = 5;//导航回家
	public static final int ECP_APP_PAGE_NAVI_WORK = 6;//带到公司
	public static final int ECP_APP_PAGE_MAIN = 7;//跳到主界面（系统标准）

	public static final int ECP_APP_PAGE_NAVI_GAS_STATION = 8;//导航到车工坊-查找加油站
	public static final int ECP_APP_PAGE_NAVI_CAR_PARK = 9;//导航到车工坊-查找停车场
	public static final int ECP_APP_PAGE_NAVI_4S_SHOP = 10;//导航到车工坊-查找4S店

	public static final int ECP_APP_PAGE_MUSIC_XMLY = 11;//音乐界面-喜马拉雅
	public static final int ECP_APP_PAGE_MUSIC_QQ = 12;//音乐界面-QQ音乐
	public static final int ECP_APP_PAGE_MUSIC_RADIO = 13;//音乐界面-收音机
	public static final int ECP_APP_PAGE_MUSIC_NATIVE = 14;//音乐界面-本地音乐
	public static final int ECP_APP_PAGE_WECHAT = 15;//微信
	
	public static final int ECP_APP_PAGE_PERSONAL_CENTER = 16;//个人中心
	public static final int ECP_APP_PAGE_APP_MANAGER = 17;//应用管理
	public static final int ECP_APP_PAGE_ADD_OTA = 18;//离线地图管理界面

	/**
	 * Numbering skips 19 and 20, so 21 follows 18.
	 */
	public static final int ECP_APP_PAGE_MIRROR_FLOATING = 21;//镜像导航主引导界面
	
	public static final int ECP_APP_PAGE_BROWSER = 99;
	/**
	 * 102 is declared before 100 and 101, but declaration order has no effect; only the values
	 * matter. The emulator routes below continue from 103, so a new value must not reuse any
	 * number already taken.
	 */
	public static final int ECP_APP_PAGE_ANDROID_PARALLEL_APP_MANAGER = 102;//平行世界（平行空间）应用管理
    public static final int ECP_APP_PAGE_ANDROID_PARALLEL_WORLD = 100;//平行世界（平行空间）
    public static final int ECP_APP_PAGE_PHONE_SCREEN = 101;//手机屏幕镜像

	/**
	 * 90000 stands far apart from every other value here, so it cannot clash with the small
	 * sequential ranges.
	 */
	public static final int ECP_APP_PAGE_CHECK_WECHAT_MSG_BG = 90000;

	// 模拟器页面打开路由
	// 手机
	public static final int PAGE_PHONE = 103;
	// 音乐播放器
	public static final int PAGE_PLAYER = 104;
	// 联系人
	public static final int PAGE_CONTACT = 105;
	// 拨号
	public static final int PAGE_CALL = 106;
	// 通话记录
	public static final int PAGE_CALL_LOG = 107;
	// open_qq_music_favor
	public static final int ACTION_OPEN_QQ_FAVOR = 108;
	// close_qq_music_favor
	public static final int ACTION_CLOSE_QQ_FAVOR = 109;
	// play_qq_music_favor_list
	public static final int ACTION_PLAY_QQ_FAVOR_LIST = 110;
	// open_ximalaya_play_layer
	public static final int ACTION_OPEN_PALY_LAYER = 111;
	// close_ximalaya_play_layer
	public static final int ACTION_EXIT_PALY_LAYER = 112;
	// ximalaya_subscribe
	public static final int PAGE_XMLY_SUBSCRIBE = 113;
	// ximalaya_favor
	public static final int PAGE_XMLY_FAVOR = 114;
	// close_ximalaya_subscribe
	public static final int ACTION_CLOSE_XMLY_SUBSCRIBE = 115;
	// play_ximalaya_subscribe
	public static final int ACTION_PLAY_XMLY_SUBSCRIBE = 116;
	// open_ximalaya_news
	public static final int ACTION_OPEN_XMLY_NEWS = 117;
	// close_ximalaya_news
	public static final int ACTION_CLOSE_XMLY_NEWS = 118;
	// play_ximalaya_news
	public static final int ACTION_PLAY_XMLY_NEWS = 119;
	// setting
	public static final int PAGE_SETTING = 120;
	// go_home
	public static final int ACTION_GO_HOME = 121;
	// go_company
	public static final int ACTION_GO_COMPANY = 122;
	// QQ音乐
	public static final int ACTION_OPEN_QQMUSIC = 123;
	// 游戏
	public static final int PAGE_GAME = 124;
	// 天气
	public static final int PAGE_WEATHER = 125;
	// 车控
	public static final int PAGE_CAR_CONTROL = 126;
}
