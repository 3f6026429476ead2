/*
 * Holds a feature configuration that Gson parses from JSON. Most values are on/off flags, with a
 * few integer selectors, strings and nested config objects. Each property is bound to its JSON key
 * through @SerializedName, and each annotation string matches its property name, so renaming a
 * Kotlin property leaves the JSON format unchanged. The nested properties thirdKey, ui, vm, themes
 * and wallpapers pass their JSON sub-objects and arrays to their own types. Every property is
 * nullable, so a missing key parses to null instead of failing, and callers pick the fallback for
 * each value.
 */
package net.fennora.sytaren.config.local

import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter is nullable and none has a default. Gson builds a class that has no
 * no-argument constructor by allocating it directly, so Kotlin defaults and null checks do not
 * run, and a key left out of the JSON arrives as null. Each flag therefore has three states: a
 * test such as supportNavi == true treats both false and null as off. Only
 * supportDisplayDisclaimer, defaultDisclaimers and defaultInstructionsForUse are var and can be
 * reassigned after parsing. The rest change only through copy(). If a JSON value cannot be
 * converted, such as non-numeric text for supportConnect, Gson throws a JsonSyntaxException
 * instead of yielding null.
 */
data class EcConfigData(
    @SerializedName("showPoiSelectOnNi")
    val showPoiSelectOnNi: Boolean?,

    @SerializedName("supportAboutPage")
    val supportAboutPage: Boolean?,
    @SerializedName("supportAutoAimless")
    val supportAutoAimless: Boolean?,
    @SerializedName("supportBluetoothShade")
    val supportBluetoothShade: Boolean?,
    @SerializedName("supportBluetoothVoice")
    val supportBluetoothVoice: Boolean?,
    @SerializedName("supportBrowser")
    val supportBrowser: Boolean?,
    @SerializedName("supportCarCustomTheme")
    val supportCarCustomTheme: Boolean?,
    @SerializedName("supportCarSlideBar")
    val supportCarSlideBar: Boolean?,
    @SerializedName("supportCarStatusBar")
    val supportCarStatusBar: Boolean?,
    @SerializedName("supportLockscreenFloating")
    val supportLockscreenFloating: Boolean?,
    @SerializedName("supportDisplayVehicleSpeed")
    val supportDisplayVehicleSpeed: Boolean?,
    @SerializedName("supportConnect")
    val supportConnect: Int?,
    @SerializedName("supportContactUs")
    val supportContactUs: Boolean?,
    @SerializedName("supportDebuggingCheck")
    val supportDebuggingCheck: Boolean?,
    @SerializedName("supportDisconnection")
    val supportDisconnection: Boolean?,
    @SerializedName("supportEcSetting")
    val supportEcSetting: Boolean?,
    @SerializedName("supportExitNaviWhenDisconnectEc")
    val supportExitNaviWhenDisconnectEc: Boolean?,
    @SerializedName("supportFunction")
    val supportFunction: Int?,
    @SerializedName("supportHUD")
    val supportHUD: Boolean?,
    @SerializedName("supportLocalMusic")
    val supportLocalMusic: Boolean?,
    @SerializedName("supportLogin")
    val supportLogin: Boolean?,
    @SerializedName("supportMainTitle")
    val supportMainTitle: Boolean?,
    @SerializedName("supportMotoHome")
    val supportMotoHome: Boolean?,
    @SerializedName("supportNavi")
    val supportNavi: Boolean?,
    @SerializedName("supportNaviMode")
    val supportNaviMode: Int?,
    @SerializedName("supportBaiduNaviMode")
    val supportBaiduNaviMode: Int?,
    @SerializedName("supportGroup")
    val supportGroup: Boolean?,
    @SerializedName("supportNetShare")
    val supportNetShare: Boolean?,
    @SerializedName("supportNiMessageNotice")
    val supportNiMessageNotice: Boolean?,
    @SerializedName("supportNaviInfo")
    val supportNaviInfo: Boolean?,
    @SerializedName("supportOpenDebugLayer")
    val supportOpenDebugLayer: Boolean?,
    @SerializedName("supportOtaUpdateAllOnly")
    val supportOtaUpdateAllOnly: Boolean?,
    @SerializedName("supportDisplayDisclaimer")
    var supportDisplayDisclaimer: Boolean?,
    @SerializedName("supportPhoneSpeech")
    val supportPhoneSpeech: Boolean?,
    @SerializedName("supportPhoneStatusBarBack")
    val supportPhoneStatusBarBack: Boolean?,
    @SerializedName("supportQQMusic")
    val supportQQMusic: Boolean?,
    @SerializedName("supportQuitMirror")
    val supportQuitMirror: Boolean?,
    @SerializedName("supportReadPhoneStatePermission")
    val supportReadPhoneStatePermission: Boolean?,
    @SerializedName("supportScreenMirror")
    val supportScreenMirror: Boolean?,
    @SerializedName("supportSDKDispatcher")
    val supportSDKDispatcher: Boolean?,
    @SerializedName("supportSettingTheme")
    val supportSettingTheme: Boolean?,
    @SerializedName("supportSettingWallpaper")
    val supportSettingWallpaper: Boolean?,
    @SerializedName("supportSpeechEngine")
    val supportSpeechEngine: Int?,
    @SerializedName("supportStandardBluetoothEc")
    val supportStandardBluetoothEc: Boolean?,
    @SerializedName("supportTalkie")
    val supportTalkie: Boolean?,
    @SerializedName("supportTelephone")
    val supportTelephone: Boolean?,
    @SerializedName("supportThirdApp")
    val supportThirdApp: Boolean?,
    @SerializedName("supportThirdKeyConfig")
    val supportThirdKeyConfig: Boolean?,
    @SerializedName("supportTouchTips")
    val supportTouchTips: Boolean?,
    @SerializedName("supportTrueMirrorMode")
    val supportTrueMirrorMode: Boolean?,
    @SerializedName("supportUpdateApp")
    val supportUpdateApp: Boolean?,
    @SerializedName("supportUseHelp")
    val supportUseHelp: Boolean?,
    @SerializedName("supportVerifyFlavor")
    val supportVerifyFlavor: Boolean?,
    @SerializedName("supportWakeUp")
    val supportWakeUp: Boolean?,
    @SerializedName("supportWakeUpViaPhoneMic")
    val supportWakeUpViaPhoneMic: Boolean?,
    @SerializedName("supportWeather")
    val supportWeather: Boolean?,
    @SerializedName("supportWechatSendDestination")
    val supportWechatSendDestination: Boolean?,
    @SerializedName("supportXMLY")
    val supportXMLY: Boolean?,
    @SerializedName("projectType")
    val projectType: Int?,
    @SerializedName("showConnectTypeBySettingOnly")
    val showConnectTypeBySettingOnly: Boolean?,
    @SerializedName("wakeUpWord")
    val wakeUpWord: String?,
    @SerializedName("antiDisconnection")
    val antiDisconnection: String?,
    @SerializedName("supportBroadcastTTSByNav")
    val supportBroadcastTTSByNav: Boolean?,
    @SerializedName("supportAntiDisconnectionOnMap")
    val supportAntiDisconnectionOnMap: Boolean?,
    @SerializedName("homePageType")
    val homePageType: Int?,
    @SerializedName("providerAmapKey")
    val providerAmapKey: Boolean?,
    @SerializedName("providerBaiduKey")
    val providerBaiduKey: Boolean?,
    @SerializedName("displayMapType")
    val displayMapType: Int?,
    @SerializedName("defaultDisclaimers")
    var defaultDisclaimers: String?,
    @SerializedName("defaultInstructionsForUse")
    var defaultInstructionsForUse: String?,
    @SerializedName("supportWhiteAppToMarket")
    val supportWhiteAppToMarket: Boolean?,
    @SerializedName("thirdKey")
    val thirdKey: EcThirdKeyConfig?,
    @SerializedName("ui")
    val ui: EcUiConfig?,
    @SerializedName("vm")
    val vm: EcVmConfig?,
    @SerializedName("themes")
    val themes: List<EcThemeConfig>?,
    @SerializedName("wallpapers")
    val wallpapers: List<EcWallpaperConfig>?
)
