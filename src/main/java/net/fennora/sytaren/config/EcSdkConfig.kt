/*
 * Resolves the SDK's feature switches and values from up to three sources: dispatcher data fetched
 * over the network for a user key, a private config parsed from a plain JSON asset, and a common
 * default config parsed from a base64-encoded asset. preInit must run first. It loads the license
 * authorization and throws if it is missing, restores any cached dispatcher response for the key
 * from SharedPreferences, and parses both configs. init then requests fresh dispatcher data
 * asynchronously; success caches the response under the key and replaces sdkDispatcher, while
 * failure persists the key's valid/expired flags and reports through a broadcast and the static
 * dispatchCallback. Each getter chains its sources with elvis operators in its own listed order,
 * so the first non-null source wins and the hard-coded default applies only when all of them are
 * null.
 */
package net.fennora.sytaren.config

import android.content.Intent
import android.text.TextUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ResourceUtils
import com.blankj.utilcode.util.SPUtils
import net.fennora.sytaren.common.base.MainApplication
import net.fennora.sytaren.config.http.DispatchService
import net.fennora.sytaren.config.http.SdkDispatcher
import net.fennora.sytaren.config.http.SdkDispatcherRequest
import net.fennora.sytaren.config.http.SdkDispatcherResponse
import net.fennora.sytaren.config.local.Authorization
import net.fennora.sytaren.config.local.EcConfigData
import net.fennora.sytaren.config.local.EcThemeConfig
import net.fennora.sytaren.config.local.EcUiConfig
import net.fennora.sytaren.config.local.EcVmConfig
import net.fennora.sytaren.config.local.EcWallpaperConfig
import net.fennora.sytaren.http.ApiCallback
import net.fennora.sytaren.http.ApiRequest
import net.fennora.sytaren.http.ApiService
import net.fennora.sytaren.utils.EcBase64Encoder
import net.fennora.sytaren.utils.L

/**
 * State lives per instance, except dispatchCallback and the constants in the companion, so one
 * callback is shared by every instance.
 */
class EcSdkConfig {
    /**
     * Base URL passed to ApiService.create in init; it is a public var, so a new value takes
     * effect only if it is assigned before init runs.
     */
    var dispatchUrl = "https://dispatch.example/"
    /**
     * Set by preInit. It is the suffix of the per-key flag entries and the preference key under
     * which the raw dispatcher response is cached. While it is null, the flag getters and setters
     * touch only the in-memory fields.
     */
    private var userKey: String? = null
    /**
     * Becomes non-null once preInit restores a cached response or init's request succeeds. Several
     * getters consult it before either config, so its presence alone can change their answers.
     */
    private var sdkDispatcher: SdkDispatcher? = null
    /**
     * Parsed license; getHasAuthorization and verifyFlavorByLocal read it.
     */
    private var authorization: Authorization? = null
    /**
     * Lowest-priority source. It stays null if decoding or parsing its asset throws, because
     * preInit only logs that error, and getters then fall through to their hard-coded defaults.
     */
    private var commonEcConfig: EcConfigData? = null
    /**
     * Checked before commonEcConfig in every getter that reads both.
     */
    private var privateEcConfig: EcConfigData? = null

    /**
     * Only read back by isDirectStartTalkie; nothing in this class assigns it.
     */
    var isDirectStart = false
    /**
     * Refreshed on every getHasAuthorization call rather than being set once.
     */
    private var hasAuthorization = false

    /**
     * In-memory fallback for the stored flag; it starts true, so a key counts as valid until a
     * failure is recorded.
     */
    private var keyValid = true

    /**
     * Persists under KEY_VALID plus the key, e.g. key "abc" is stored as "KEY_VALID_abc", so each
     * key keeps its own flag across restarts.
     */
    private fun setKeyValid(keyValid: Boolean) {
        userKey?.let {
            SPUtils.getInstance(SP_NAME).put(KEY_VALID + it, keyValid)
        }
        this.keyValid = keyValid
    }

    /**
     * Re-reads the stored flag on each call and overwrites the field; a missing entry reads as
     * true.
     */
    private fun getKeyValid(): Boolean {
        userKey?.let {
            keyValid = SPUtils.getInstance(SP_NAME).getBoolean(KEY_VALID + it, true)
        }
        return keyValid
    }

    /**
     * Starts false; a key is only treated as expired after init's failure path records code -1.
     */
    private var keyExpired = false

    /**
     * Same storage scheme as setKeyValid, using the KEY_EXPIRED prefix.
     */
    private fun setKeyExpired(keyExpired: Boolean) {
        userKey?.let {
            SPUtils.getInstance(SP_NAME).put(KEY_EXPIRED + it, keyExpired)
        }
        this.keyExpired = keyExpired
    }

    /**
     * A missing stored entry reads as false.
     */
    private fun getKeyExpired(): Boolean {
        userKey?.let {
            keyExpired = SPUtils.getInstance(SP_NAME).getBoolean(KEY_EXPIRED + it, false)
        }
        return keyExpired
    }

    /**
     * True whenever preInit parsed the license; before preInit runs, authorization is null and
     * this returns false.
     */
    private fun getHasAuthorization(): Boolean {
        hasAuthorization = authorization != null
        return hasAuthorization
    }

    /**
     * Must run before init and before any getter, because it sets userKey and all three sources. A
     * license that fails to parse to a non-null object makes it throw, so startup cannot continue
     * without the license asset.
     */
    fun preInit(key: String?) {
        // The license asset is base64-decoded with EcBase64Encoder before it is parsed as JSON.
        authorization =
            GsonUtils.fromJson(EcBase64Encoder.decode(ResourceUtils.readAssets2String("ec-sdk_license")), Authorization::class.java)
        L.d(TAG, "authorization=$authorization")
        if (authorization == null) {
            throw RuntimeException("请使用net.fennora.license-plugin加载授权文件，详情见开发文档")
        }
        val context = MainApplication.getInstance()
        L.d(TAG, "context.getApplicationContext().getPackageName()=${context.applicationContext.packageName}")
        try {
            // For the listed packages, the cached response for this key is deleted and
            // sdkDispatcher stays null, so their getters answer only from the two configs.
            if (specialPackage.contains(context.applicationContext.packageName)) {
                // A null key makes key!! throw here or in the else branch. The catch below only
                // logs it, so preInit continues with no dispatcher and userKey set to null.
                SPUtils.getInstance(SP_NAME).remove(key!!)
                L.d("$TAG ", "partner packages skip use cache !!!")
            } else {
                var cacheString = SPUtils.getInstance(SP_NAME).getString(key!!)
                // Restores the JSON that init's success callback stored under the raw key, so
                // dispatcher-based answers are available before the network request returns.
                val cache = GsonUtils.fromJson(cacheString, SdkDispatcherResponse::class.java)
                cacheString = "cacheString = $cacheString"
                L.d(TAG, cacheString)
                sdkDispatcher = SdkDispatcher(key, cache)
            }
        } catch (e: Exception) {
            L.e(TAG, e)
        }
        // Assigned even when the cache step threw, so later flag entries and init's request use
        // this key.
        userKey = key
        try {
            // A failure here is only logged and leaves commonEcConfig null.
            commonEcConfig = GsonUtils.fromJson(
                EcBase64Encoder.decode(ResourceUtils.readAssets2String("ec-sdk_config-default")),
                EcConfigData::class.java
            )
        } catch (e: Exception) {
            L.e(TAG, e)
        }
        val assets2String = ResourceUtils.readAssets2String("ec-sdk_config.json")
        L.d(TAG, "ec-sdk_config.json=\n$assets2String")
        // This parse is outside any try block, unlike the default config, so an exception from it
        // leaves preInit after userKey and commonEcConfig are already set.
        privateEcConfig = GsonUtils.fromJson(assets2String, EcConfigData::class.java)
    }


    /**
     * Sends nothing for the listed packages or for a null or empty userKey. Otherwise the request
     * is enqueued, so init returns before either callback runs, and getters keep answering from
     * the cached dispatcher until the reply arrives.
     */
    fun init() {
        val context = MainApplication.getInstance()
        if (specialPackage.contains(context.applicationContext.packageName)) {
            L.d(TAG, "partner packages skip request sdkDispatch !!!")
            return
        }
        if (!TextUtils.isEmpty(userKey)) {
            ApiService.create(dispatchUrl, DispatchService::class.java)
                .sdkDispatch(ApiRequest(SdkDispatcherRequest(userKey!!)))
                .enqueue(
                    ApiCallback({ code: Int, msg: String ->
                        if (code == -1) {
                            setKeyExpired(true)
                        }
                        if (code == -1 || code == -2) {
                            setKeyValid(false)
                        }
                        // The broadcast is sent for every failure code, not only for -1 and -2.
                        val broadcast = Intent(BROADCAST_KEY_INVALID)
                        MainApplication.getInstance().sendBroadcast(broadcast)
                        // dispatchCallback lives in the companion, so the listener receives the
                        // result of whichever instance ran init.
                        dispatchCallback?.invoke(false)
                        L.d(TAG, " code = $code, isKeyValid = ${getKeyValid()},isKeyExpired = ${getKeyExpired()}")
                    }) { data: SdkDispatcherResponse? ->
                        setKeyValid(true)
                        setKeyExpired(false)
                        SPUtils.getInstance(SP_NAME).put(userKey!!, GsonUtils.toJson(data))
                        // data!! throws if success delivers null. sdkDispatcher then keeps its
                        // previous value and dispatchCallback is not invoked.
                        sdkDispatcher = SdkDispatcher(userKey!!, data!!)
                        dispatchCallback?.invoke(true)
                    }
                )
        }
    }

    /**
     * Needs both the stored valid flag and a parsed license. Called before preInit, it returns
     * false because authorization is still null.
     */
    fun isKeyValid() = getKeyValid() && getHasAuthorization()

    fun isKeyExpired() = getKeyExpired()

    /**
     * The private config wins, then the common config, then false.
     */
    fun isProviderAmapKey(): Boolean = privateEcConfig?.providerAmapKey ?: commonEcConfig?.providerAmapKey ?: false

    fun isProviderBaiduKey(): Boolean = privateEcConfig?.providerBaiduKey ?: commonEcConfig?.providerBaiduKey ?: false

    /**
     * -1 when there is no dispatcher data.
     */
    fun getSingleConnectType(): Int {
        return sdkDispatcher?.getSingleConnectType() ?: -1
    }

    /**
     * Rejects at once when the key is expired or invalid. With dispatcher data that does not
     * support flavor verification the result is true. Otherwise a standard-flavor match suffices,
     * or the channel and the flavor must both match. For example, standard false, channel valid
     * and flavor invalid gives false.
     */
    fun verifyFlavor(flavor: Int, channel: String): Boolean {
        if (isKeyExpired() || !getKeyValid()) return false
        var boolean = sdkDispatcher?.let {
            var verifyFlavor = true
            if (it.supportVerifyFlavor()) {
                val isChannelValid = it.isChannelValid(channel)
                val isFlavorValid = it.isFlavorValid(flavor.toString())
                val isStandardFlavorsValid = it.isStandardFlavorsValid(flavor.toString())
                verifyFlavor = isStandardFlavorsValid || (isChannelValid && isFlavorValid)
                L.d(TAG, "sdkDispatcher:flavor=$flavor,channel=$channel,isFlavorValid=$isFlavorValid,isChannelValid=$isChannelValid")
            }
            verifyFlavor
        }
        // 允许接口异常时,证书验证通过即为有效
        if (boolean == null) {
            // Reached only when sdkDispatcher is null; the let block never returns null otherwise.
            boolean = verifyFlavorByLocal(flavor)
        }
        L.d(TAG, "verifyFlavor=$boolean")
        return boolean
    }

    /**
     * 检查地图渠道
     */
    fun verifyChannelForMap(channel: String): Int {
        // 无调度数据时默认支持高德(0x01)
        var flag = 0x01
        // Builds a bit mask: 0x01 for the first channel check and 0x02 for the second. With
        // dispatcher data that supports only the second channel, flag goes 1, then 0, then 0 or 2
        // = 2. Both supported gives 3, and no dispatcher data leaves 1.
        sdkDispatcher?.let {
            if (it.isSupportAmapChannel(channel)) {
                L.d(TAG, "verifyChannelForMap = $flag")
            } else {
                flag = 0
            }
            if (it.isSupportBaiduMapChannel(channel)) {
                flag = flag or 0x02
                L.d(TAG, "verifyChannelForMap = $flag")
            }
        }
        L.d(TAG, "verifyChannelForMap = $flag")
        return flag
    }

    /**
     * Returns null rather than false without dispatcher data, so callers can tell "unknown" from
     * "unsupported".
     */
    fun isSupportBaidu(channel: String): Boolean? {
        return sdkDispatcher?.isSupportBaiduMapChannel(channel)
    }

    fun isSupportAmap(channel: String): Boolean? {
        return sdkDispatcher?.isSupportAmapChannel(channel)
    }

    /**
     * False when authorization is null; otherwise true only for an exact flavor match with the
     * license.
     */
    private fun verifyFlavorByLocal(flavor: Int): Boolean {
        var boolean = false
        authorization?.let {
            boolean = it.flavor == flavor
        }
        L.d(TAG, "verifyFlavorByLocal=$boolean")
        return boolean
    }

    fun onDestroy() {
    }

    fun verifyFlavorByDispatcher(): Boolean {
        return true
    }

    /**
     * 是否支持登录
     */
    fun supportLogin(): Boolean {
        var boolean = privateEcConfig?.supportLogin ?: commonEcConfig?.supportLogin ?: true
        L.d(TAG, "supportLogin=$boolean")
        return boolean
    }

    /**
     * 关于设置页面
     */
    fun supportAboutPage(): Boolean {
        val boolean = privateEcConfig?.supportAboutPage ?: commonEcConfig?.supportAboutPage ?: true
        L.d(TAG, "supportAboutPage=$boolean")
        return boolean
    }

    /**
     * 是否支持手机返回按钮
     */
    fun supportPhoneStatusBarBack(): Boolean {
        var boolean = privateEcConfig?.supportPhoneStatusBarBack ?: commonEcConfig?.supportPhoneStatusBarBack ?: false
        L.d(TAG, "supportPhoneStatusBarBack=$boolean")
        return boolean
    }

    /**
     * 是否支持导航
     */
    fun supportNavi(): Boolean {
        val boolean = privateEcConfig?.supportNavi ?: commonEcConfig?.supportNavi ?: true
        L.d(TAG, "supportNavi=$boolean")
        return boolean
    }

    /**
     * 是否支持喜马拉雅
     */
    fun supportXMLY(): Boolean {
        val boolean = privateEcConfig?.supportXMLY ?: commonEcConfig?.supportXMLY ?: true
        L.d(TAG, "supportXMLY=$boolean")
        return boolean
    }

    /**
     * 断开手机时是否自动关闭投屏
     */
    fun supportQuitMirror(): Boolean {
        var boolean = privateEcConfig?.supportQuitMirror ?: commonEcConfig?.supportQuitMirror ?: false
        L.d(TAG, "supportQuitMirror=$boolean")
        return boolean
    }

    /**
     * 是否支持QQ音乐
     */
    fun supportQQMusic(): Boolean {
        val boolean = privateEcConfig?.supportQQMusic ?: commonEcConfig?.supportQQMusic ?: true
        L.d(TAG, "supportQQMusic=$boolean")
        return boolean
    }

    /**
     * 是否支持本地音乐
     */
    fun supportLocalMusic(): Boolean {
        val boolean = privateEcConfig?.supportLocalMusic ?: commonEcConfig?.supportLocalMusic ?: true
        L.d(TAG, "supportLocalMusic=$boolean")
        return boolean
    }

    /**
     * 是否支持天气(首页)
     */
    fun supportWeather(): Boolean {
        val boolean = privateEcConfig?.supportWeather ?: commonEcConfig?.supportWeather ?: true
        L.d(TAG, "supportWeather=$boolean")
        return boolean
    }

    /**
     * 是否支持对讲
     */
    fun supportTalkie(): Boolean {
        val boolean = privateEcConfig?.supportTalkie ?: commonEcConfig?.supportTalkie ?: true
        L.d(TAG, "supportTalkie=$boolean")
        return boolean
    }

    /**
     * 是否支持分享网络
     */
    fun supportNetShare(): Boolean {
        val boolean = privateEcConfig?.supportNetShare ?: commonEcConfig?.supportNetShare ?: true
        L.d(TAG, "supportNetShare=$boolean")
        return boolean
    }

    /**
     * 是否支持HUD
     */
    fun supportHUD(): Boolean {
        // Unlike most flags, the dispatcher answer here overrides both configs.
        val boolean = sdkDispatcher?.supportHUD() ?: privateEcConfig?.supportHUD ?: commonEcConfig?.supportHUD ?: true
        L.d(TAG, "supportHUD=$boolean")
        return boolean
    }

    /**
     * 是否支持第三方应用（娱乐）
     */
    fun supportThirdApp(): Boolean {
        val boolean = privateEcConfig?.supportThirdApp ?: commonEcConfig?.supportThirdApp ?: true
        L.d(TAG, "supportThirdApp=$boolean")
        return boolean
    }

    /**
     * 是否支持微信发送导航目的地
     */
    fun supportWechatSendDestination(): Boolean {
        val boolean = privateEcConfig?.supportWechatSendDestination ?: commonEcConfig?.supportWechatSendDestination ?: true
        L.d(TAG, "supportWechatSendDestination=$boolean")
        return boolean
    }

    /**
     * 是否支持设置中的壁纸
     */
    fun supportSettingWallpaper(): Boolean {
        val boolean = privateEcConfig?.supportSettingWallpaper ?: commonEcConfig?.supportSettingWallpaper ?: true
        L.d(TAG, "supportSettingWallpaper=$boolean")
        return boolean
    }

    /**
     * 是否支持设置中的主题
     */
    fun supportSettingTheme(): Boolean {
        val boolean = privateEcConfig?.supportSettingTheme ?: commonEcConfig?.supportSettingTheme ?: true
        L.d(TAG, "supportSettingTheme=$boolean")
        return boolean
    }

    /**
     * 是否支持手机端语音助手
     */
    fun supportPhoneSpeech(): Boolean {
        // Dispatcher first, as in supportHUD.
        val boolean =
            sdkDispatcher?.supportPhoneSpeech() ?: privateEcConfig?.supportPhoneSpeech ?: commonEcConfig?.supportPhoneSpeech ?: true
        L.d(TAG, "supportPhoneSpeech=$boolean")
        return boolean
    }

    /**
     * 是否支持蓝牙开关设置
     */
    fun supportBluetoothShade(): Boolean {
        val boolean = privateEcConfig?.supportBluetoothShade ?: commonEcConfig?.supportBluetoothShade ?: true
        L.d(TAG, "supportBluetoothShade=$boolean")
        return boolean
    }

    fun supportUseHelp(): Boolean {
        val boolean = privateEcConfig?.supportUseHelp ?: commonEcConfig?.supportUseHelp ?: true
        L.d(TAG, "supportUseHelp=$boolean")
        return boolean
    }

    /**
     * ni消息通知
     */
    fun supportNiMessageNotice(): Boolean {
        val boolean = privateEcConfig?.supportNiMessageNotice ?: commonEcConfig?.supportNiMessageNotice ?: true
        L.d(TAG, "supportNiMessageNotice=$boolean")
        return boolean
    }

    fun supportNaviInfo(): Boolean {
        val boolean = privateEcConfig?.supportNaviInfo ?: commonEcConfig?.supportNaviInfo ?: false
        L.d(TAG, "supportNaviInfo=$boolean")
        return boolean
    }

    /**
     * return@let leaves only the let lambda, so the config chain and the default 1 apply only when
     * sdkDispatcher is null.
     */
    fun supportNaviMode(): Int {
        val naviMode = sdkDispatcher?.let {
            return@let it.getNavMode()
        } ?: privateEcConfig?.supportNaviMode ?: commonEcConfig?.supportNaviMode ?: 1
        L.d(TAG, "supportNaviMode=$naviMode")
        return naviMode
    }

    /**
     * Reads the same dispatcher getNavMode as supportNaviMode, so both return the same number when
     * dispatcher data exists. They differ only through the configs and the defaults, 1 here versus
     * 0.
     */
    fun supportBaiDuNaviMode(): Int {
        val naviMode = sdkDispatcher?.let {
            return@let it.getNavMode()
        } ?: privateEcConfig?.supportBaiduNaviMode ?: commonEcConfig?.supportBaiduNaviMode ?: 0
        L.d(TAG, "supportBaiDuNaviMode=$naviMode")
        return naviMode
    }

    /**
     * Dispatcher first, then private, then common, then false.
     */
    fun supportGroup(): Boolean {
        val boolean = sdkDispatcher?.supportGroup()
            ?: privateEcConfig?.supportGroup ?: commonEcConfig?.supportGroup ?: false
        L.d(TAG, "supportGroup=$boolean")
        return boolean

    }

    /**
     * The caller's defaultValue is used only when the dispatcher and both configs give null.
     */
    fun supportConnect(defaultValue: Int): Int {
        val connectType = sdkDispatcher?.supportConnect()
            ?: privateEcConfig?.supportConnect ?: commonEcConfig?.supportConnect ?: defaultValue
        L.d(TAG, "supportConnect=$connectType")
        return connectType
    }

    /**
     * Dispatcher-only; no dispatcher data means false.
     */
    fun isFullConnect(): Boolean {
        val connectType = sdkDispatcher?.isFullConnect() ?: false
        L.d(TAG, "isFullConnect=$connectType")
        return connectType
    }

    /**
     * Same precedence as supportConnect; the returned value is a mask whose bits the caller
     * interprets.
     */
    fun supportFunction(defaultValue: Int): Int {
        val mask = sdkDispatcher?.supportFunction()
            ?: privateEcConfig?.supportFunction ?: commonEcConfig?.supportFunction ?: defaultValue
        L.d(TAG, "supportFunction=$mask")
        return mask
    }

    /**
     * The string's content is never inspected; any non-null value from the dispatcher or the
     * private config makes this true. commonEcConfig is not consulted here.
     */
    fun supportAntiDisconnection(): Boolean {
        val antiDisconnection = sdkDispatcher?.getAntiDisconnection() ?: privateEcConfig?.antiDisconnection
        L.d(TAG, "supportAntiDisconnection=$antiDisconnection")
        return antiDisconnection != null
    }

    fun supportBroadcastTTSByNav(): Boolean {
        val supportBroadcastTTSByNav = privateEcConfig?.supportBroadcastTTSByNav ?: commonEcConfig?.supportBroadcastTTSByNav ?: false
        L.d(TAG, "supportBroadcastTTSByNav=$supportBroadcastTTSByNav")
        return supportBroadcastTTSByNav

    }

    /**
     * 地图界面例如百度是否支持防失联提示
     */
    fun supportAntiDisconnectionOnMap(): Boolean {
        val supportAntiDisconnectionOnMap = privateEcConfig?.supportAntiDisconnectionOnMap ?: commonEcConfig?.supportAntiDisconnectionOnMap ?: false
        L.d(TAG, "supportAntiDisconnectionOnMap=$supportAntiDisconnectionOnMap")
        return supportAntiDisconnectionOnMap
    }

    /**
     * Same precedence as supportAntiDisconnection, extended with commonEcConfig; null when all
     * three are null.
     */
    fun getAntiDisconnection(): String? {
        val antiDisconnection = sdkDispatcher?.getAntiDisconnection() ?: privateEcConfig?.antiDisconnection ?: commonEcConfig?.antiDisconnection
        L.d(TAG, "getAntiDisconnection=$antiDisconnection")
        return antiDisconnection
    }

    fun supportDisconnection(): Boolean {
        val supportDisconnection = privateEcConfig?.supportDisconnection ?: commonEcConfig?.supportDisconnection ?: false
        L.d(TAG, "supportDisconnection=$supportDisconnection")
        return supportDisconnection
    }

    fun supportCarSlideBar(): Boolean {
        val supportCarSlideBar = privateEcConfig?.supportCarSlideBar ?: commonEcConfig?.supportCarSlideBar ?: true
        L.d(TAG, "supportCarSlideBar=$supportCarSlideBar")
        return supportCarSlideBar
    }

    fun supportTelephone(): Boolean {
        val supportTelephone = privateEcConfig?.supportTelephone ?: commonEcConfig?.supportTelephone ?: true
        L.d(TAG, "supportTelephone=$supportTelephone")
        return supportTelephone
    }

    /**
     * 电话状态监听权限
     */
    fun supportReadPhoneStatePermission(): Boolean {
        val supportReadPhoneStatePermission =
            privateEcConfig?.supportReadPhoneStatePermission ?: commonEcConfig?.supportReadPhoneStatePermission ?: true
        L.d(TAG, "supportReadPhoneStatePermission=$supportReadPhoneStatePermission")
        return supportReadPhoneStatePermission
    }

    /**
     * 主题接口自定义主题
     */
    fun supportCarCustomTheme(): Boolean {
        val supportCustomTheme = privateEcConfig?.supportCarCustomTheme ?: commonEcConfig?.supportCarCustomTheme ?: false
        L.d(TAG, "supportCarCustomTheme=$supportCustomTheme")
        return supportCustomTheme
    }

    /**
     * 手机选择地址后地图界面是否配置展示地址
     */
    fun isShowPoiSelectOnNi(): Boolean {
        val showPoiSelectOnNi = privateEcConfig?.showPoiSelectOnNi ?: commonEcConfig?.showPoiSelectOnNi ?: false
        L.d(TAG, "isShowPoiSelectOnNi=$showPoiSelectOnNi")
        return showPoiSelectOnNi
    }

    /**
     * 断开车机蓝牙时，退出手机导航
     */
    fun supportExitNaviWhenDisconnectEc(): Boolean {
        val supportExitNaviWhenDisconnectEc =
            privateEcConfig?.supportExitNaviWhenDisconnectEc ?: commonEcConfig?.supportExitNaviWhenDisconnectEc ?: false
        L.d(TAG, "supportExitNaviWhenDisconnectEc=$supportExitNaviWhenDisconnectEc")
        return supportExitNaviWhenDisconnectEc

    }

    /**
     * 标准智联蓝牙头
     */
    fun supportStandardBluetoothEc(): Boolean {
        val supportStandardBluetoothEc =
            privateEcConfig?.supportStandardBluetoothEc ?: commonEcConfig?.supportStandardBluetoothEc ?: false
        L.d(TAG, "supportStandardBluetoothEc=$supportStandardBluetoothEc")
        return supportStandardBluetoothEc
    }

    /**
     * ui配置
     */
    fun getUiConfig(): EcUiConfig? {
        // The whole ui object from the private config replaces the common one; fields are not
        // merged. A private ui with a single field set hides every common ui field.
        val ui = privateEcConfig?.ui ?: commonEcConfig?.ui
        L.d(TAG, "getUiConfig=" + (ui?.let { GsonUtils.toJson(it) } ?: "null"))
        return ui
    }

    /**
     * 语音模块配置
     */
    fun getVmConfig(): EcVmConfig? {
        // Whole-object precedence, as in getUiConfig.
        val vm = privateEcConfig?.vm ?: commonEcConfig?.vm
        L.d(TAG, "getVmConfig=" + (vm?.let { GsonUtils.toJson(it) } ?: "null"))
        return vm
    }

    /**
     * 主题配置
     */
    fun getEcThemeConfigs(): List<EcThemeConfig>? {
        // Themes come only from the private config. Entries with a null or empty assetsDir are
        // dropped, and the result is null when the config or its themes list is null.
        val themes = privateEcConfig?.themes?.filter {
            it.assetsDir.isNullOrEmpty().not()
        }
        return themes
    }

    fun getEcCustomThemeConfig(): EcThemeConfig? {
        // First private theme that has an assetsDir and a themeGroup of 100; null if there is
        // none.
        val theme = privateEcConfig?.themes?.firstOrNull {
            it.assetsDir.isNullOrEmpty().not() && it.themeGroup == 100
        }
        L.d(TAG, "getEcCustomThemeConfig=" + (theme?.let { GsonUtils.toJson(it) } ?: "null"))
        return theme
    }

    /**
     * 壁纸配置
     */
    fun getEcWallpaperConfig(): List<EcWallpaperConfig>? {
        // Only private wallpapers with a non-empty key are kept.
        val wallpapers = privateEcConfig?.wallpapers?.filter { ecWallpaperConfig -> ecWallpaperConfig.key.isNullOrEmpty().not() }
        L.d(TAG, "getEcWallpaperConfig=" + (wallpapers?.let { GsonUtils.toJson(it) } ?: "null"))
        return wallpapers
    }

    fun isSupportCheckMapPSN(): Boolean {
        // Dispatcher-only, false without dispatcher data.
        val supportCheckMapPSN = sdkDispatcher?.isSupportCheckMapPSN() ?: false
        L.d(TAG, "isSupportCheckMapPSN=$supportCheckMapPSN")
        return supportCheckMapPSN
    }

    /**
     * Without dispatcher data, the configured supportSpeechEngine is used, or -1 when neither
     * config sets it.
     */
    fun getSpeechEngine(): Int {
        // 有调度数据时只看调度结果：支持语音为2，否则为-1
        val speechEngine = sdkDispatcher?.let {
            if (it.supportSpeechFunction()) 2 else -1
        } ?: privateEcConfig?.supportSpeechEngine ?: commonEcConfig?.supportSpeechEngine ?: -1
        L.d(TAG, "getSpeechEngine=$speechEngine")
        return speechEngine
    }

    fun supportBluetoothVoice(): Boolean {
        val supportBluetoothVoice = privateEcConfig?.supportBluetoothVoice ?: commonEcConfig?.supportBluetoothVoice ?: false
        L.d(TAG, "supportBluetoothVoice=$supportBluetoothVoice")
        return supportBluetoothVoice
    }

    fun supportTrueMirrorMode(): Boolean {
        val supportTrueMirrorMode = privateEcConfig?.supportTrueMirrorMode ?: commonEcConfig?.supportTrueMirrorMode ?: false
        L.d(TAG, "supportTrueMirrorMode=$supportTrueMirrorMode")
        return supportTrueMirrorMode
    }

    fun supportMotoHome(): Boolean {
        val supportMotoHome = privateEcConfig?.supportMotoHome ?: commonEcConfig?.supportMotoHome ?: false
        L.d(TAG, "supportMotoHome=$supportMotoHome")
        return supportMotoHome
    }

    fun supportCarStatusBar(): Boolean {
        val supportMotoHome = privateEcConfig?.supportCarStatusBar ?: commonEcConfig?.supportCarStatusBar ?: true
        L.d(TAG, "supportCarStatusBar=$supportMotoHome")
        return supportMotoHome
    }

    fun supportLockscreenFloating(): Boolean {
        val supportMotoHome = privateEcConfig?.supportLockscreenFloating ?: commonEcConfig?.supportLockscreenFloating ?: true
        L.d(TAG, "supportLockscreenFloating=$supportMotoHome")
        return supportMotoHome
    }

    fun supportDisplayVehicleSpeed(): Boolean {
        val supportMotoHome = privateEcConfig?.supportDisplayVehicleSpeed ?: commonEcConfig?.supportDisplayVehicleSpeed ?: true
        L.d(TAG, "supportDisplayVehicleSpeed=$supportMotoHome")
        return supportMotoHome
    }

    /**
     * 是否支持手机麦克风唤起
     */
    fun supportWakeUpViaPhoneMic(): Boolean {
        val supportWakeUpViaPhone = privateEcConfig?.supportWakeUpViaPhoneMic ?: commonEcConfig?.supportWakeUpViaPhoneMic ?: false
        L.d(TAG, "supportWakeUpViaPhone=$supportWakeUpViaPhone")
        return supportWakeUpViaPhone
    }

    /**
     * 唤醒
     */
    fun supportWakeUp(): Boolean {
        val supportWakeUp = privateEcConfig?.supportWakeUp ?: commonEcConfig?.supportWakeUp ?: false
        L.d(TAG, "supportWakeUp=$supportWakeUp")
        return supportWakeUp
    }

    /**
     * 车机浏览器
     */
    fun supportBrowser(): Boolean {
        val supportBrowser = privateEcConfig?.supportBrowser ?: commonEcConfig?.supportBrowser ?: false
        L.d(TAG, "supportBrowser=$supportBrowser")
        return supportBrowser
    }

    /**
     * 是否支持更新系统绘制封面
     */
    fun supportAutoAimless(): Boolean {
        val supportAutoAimless = privateEcConfig?.supportAutoAimless ?: commonEcConfig?.supportAutoAimless ?: true
        L.d(TAG, "supportAutoAimless=$supportAutoAimless")
        return supportAutoAimless
    }

    /**
     * EC设置
     */
    fun supportEcSetting(): Boolean {
        val supportEcSetting = privateEcConfig?.supportEcSetting ?: commonEcConfig?.supportEcSetting ?: true
        L.d(TAG, "supportEcSetting=$supportEcSetting")
        return supportEcSetting
    }

    /**
     * 发起投屏
     */
    fun supportScreenMirror(): Boolean {
        val supportScreenMirror = privateEcConfig?.supportScreenMirror ?: commonEcConfig?.supportScreenMirror ?: true
        L.d(TAG, "supportScreenMirror=$supportScreenMirror")
        return supportScreenMirror
    }

    /**
     * 触摸反馈
     */
    fun supportTouchTips(): Boolean {
        val supportTouchTips = privateEcConfig?.supportTouchTips ?: commonEcConfig?.supportTouchTips ?: true
        L.d(TAG, "supportTouchTips=$supportTouchTips")
        return supportTouchTips
    }

    /**
     * 主页显示标题
     */
    fun supportMainTitle(): Boolean {
        val supportMainTitle = privateEcConfig?.supportMainTitle ?: commonEcConfig?.supportMainTitle ?: false
        L.d(TAG, "supportMainTitle=$supportMainTitle")
        return supportMainTitle
    }

    /**
     * 仅支持更新系统
     */
    fun supportOtaUpdateAllOnly(): Boolean {
        val supportOtaUpdateAllOnly = privateEcConfig?.supportOtaUpdateAllOnly ?: commonEcConfig?.supportOtaUpdateAllOnly ?: false

        L.d(TAG, "supportOtaUpdateAllOnly=$supportOtaUpdateAllOnly")
        return supportOtaUpdateAllOnly
    }

    /**
     * 显示免责声明
     */
    fun supportDisplayDisclaimer(): Boolean {
        val supportDisplayDisclaimer = privateEcConfig?.supportDisplayDisclaimer ?: commonEcConfig?.supportDisplayDisclaimer ?: true
        L.d(TAG, "supportDisplayDisclaimer=$supportDisplayDisclaimer")
        return supportDisplayDisclaimer
    }

    /**
     * 仅通过车机设置项显示投屏和智联状态
     */
    fun showConnectTypeBySettingOnly(): Boolean {
        val showConnectTypeBySettingOnly = privateEcConfig?.showConnectTypeBySettingOnly ?: commonEcConfig?.showConnectTypeBySettingOnly ?: false
        L.d(TAG, "showConnectTypeBySettingOnly=$showConnectTypeBySettingOnly")
        return showConnectTypeBySettingOnly
    }

    fun getProjectType(): Int {
        // -1 when neither config sets projectType.
        val projectType = privateEcConfig?.projectType ?: commonEcConfig?.projectType ?: -1
        L.d(TAG, "getProjectType=$projectType")
        return projectType;
    }

    fun getProjectDisplayMapType(): Int {
        // Defaults to 2 when neither config sets displayMapType.
        val displayMapType = privateEcConfig?.displayMapType ?: commonEcConfig?.displayMapType ?: 2
        L.d(TAG, "getProjectDisplayMapType=$displayMapType")
        return displayMapType;
    }


    /**
     * 首页类型
     */
    fun getHomePageType(): Int {

        val homePageType = privateEcConfig?.homePageType ?: commonEcConfig?.homePageType ?: 1
        L.d(TAG, "getHomePageType=$homePageType")
        return homePageType
    }

    /**
     * 自定义唤醒词
     */
    fun getCustomWakeupWord(): String {
        val wakeUpWord = privateEcConfig?.wakeUpWord ?: commonEcConfig?.wakeUpWord ?: ""
        L.d(TAG, "wakeUpWord=$wakeUpWord")
        return wakeUpWord
    }

    fun getDefaultDisclaimers(): String {
        // Falls back to a fixed address when neither config supplies one.
        val defaultDisclaimers = privateEcConfig?.defaultDisclaimers ?: commonEcConfig?.defaultDisclaimers ?: "https://static.example/file/disclaimers.html"
        L.d(TAG, "defaultDisclaimers=$defaultDisclaimers")
        return defaultDisclaimers
    }

    fun getDefaultInstructionsForUse(): String {
        // Falls back to a fixed address when neither config supplies one.
        val defaultInstructionsForUse = privateEcConfig?.defaultInstructionsForUse ?:
        commonEcConfig?.defaultInstructionsForUse ?: "https://static.example/file/instruction.html"
        L.d(TAG, "defaultInstructionsForUse=$defaultInstructionsForUse")
        return defaultInstructionsForUse
    }

    /**
     * QQ音乐AppId
     */
    fun getQQMusicAppId(): String? {
        // Read only from the private config's thirdKey section, and null when any level of it is
        // missing.
        val appId = privateEcConfig?.thirdKey?.qqMusic?.appId
        L.d(TAG, "getQQMusicAppId=$appId")
        return appId
    }

    /**
     * QQ音乐PublicKey
     */
    fun getQQMusicPublicKey(): String? {
        val publicKey = privateEcConfig?.thirdKey?.qqMusic?.publicKey
        L.d(TAG, "getQQMusicPublicKey=$publicKey")
        return publicKey
    }

    /**
     * QQ音乐PrivateKey
     */
    fun getQQMusicPrivateKey(): String? {
        val privateKey = privateEcConfig?.thirdKey?.qqMusic?.publicKey
        L.d(TAG, "getQQMusicPrivateKey=$privateKey")
        return privateKey
    }

    /**
     * 对讲项目
     */
    fun getTalkieProject(): String? {
        // Dispatcher-only, null without dispatcher data.
        val talkieProject = sdkDispatcher?.getTalkieProject()
        L.d(TAG, "getTalkieProject=$talkieProject")
        return talkieProject
    }

    /**
     * 是否启动对讲页面
     */
    fun isDirectStartTalkie() = isDirectStart

    /**
     * 是否支持未授权应用跳转到应用商店
     */
    fun isSupportWhiteAppToMarket(): Boolean {
        val supportWhiteApToMarket = privateEcConfig?.supportWhiteAppToMarket ?: commonEcConfig?.supportWhiteAppToMarket ?: false
        L.d(TAG, "supportWhiteAppToMarket=$supportWhiteApToMarket")
        return supportWhiteApToMarket
    }

    companion object {
        private const val TAG = "EcSdkConfig"
        /**
         * One preferences file holds both the cached responses, stored under raw keys, and the
         * per-key flags.
         */
        private const val SP_NAME = "SDK_DISPATCHER"
        /**
         * The prefixes keep the flag entries apart from the response entry stored under the same
         * raw key.
         */
        private const val KEY_VALID = "KEY_VALID_"
        private const val KEY_EXPIRED = "KEY_EXPIRED_"
        /**
         * Action sent by init on every dispatcher failure.
         */
        const val BROADCAST_KEY_INVALID = "net.fennora.sytaren.action.DISPATCHER_KEY_INVALID"
        /**
         * Set by the host; it receives true after a successful dispatch and false after a failure.
         */
        var dispatchCallback: ((Boolean) -> Unit)? = null

        // 这些包名不使用调度缓存，也不请求调度接口
        private val specialPackage = listOf(
            "com.lxt.cfmoto",
            "com.lxt.cfmoto.dev",
            "com.cfmoto",
            "com.cfmoto.dev"
        )
    }

}
