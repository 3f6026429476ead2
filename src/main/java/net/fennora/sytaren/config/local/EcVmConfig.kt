package net.fennora.sytaren.config.local

import com.google.gson.annotations.SerializedName

/**
 * 虚拟机（双系统）界面配置；JSON 缺省的项为 false
 */
data class EcVmConfig(
    @SerializedName("supportSystemNaviBar")
    val isSupportSystemNaviBar: Boolean = false,
    @SerializedName("supportCustomNaviBar")
    val isSupportCustomNaviBar: Boolean = false,
    @SerializedName("supportCustomFloatNaviBar")
    val isSupportCustomFloatNaviBar: Boolean = false,
    @SerializedName("supportUnInstallAppOnPhone")
    val isSupportUnInstallAppOnPhone: Boolean = false,
    @SerializedName("supportVerifyADB")
    val isSupportVerifyADB: Boolean = false,
    @SerializedName("supportVirtualLauncher")
    val isSupportVirtualLauncher: Boolean = false,
    @SerializedName("supportVmGongGePage")
    val isSupportVmGongGePage: Boolean = false,
    @SerializedName("supportVmMainIcon")
    val isSupportVmMainIcon: Boolean = false
)
