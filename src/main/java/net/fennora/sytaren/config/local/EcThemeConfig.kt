/*
 * Gson-mapped theme settings: an assets directory, separate dark and light asset file names,
 * whether the default theme is dark (declared true), and a theme group, declared 100.
 */
package net.fennora.sytaren.config.local

import com.google.gson.annotations.SerializedName

data class EcThemeConfig(
    /**
     * assets主题资源配置目录
     */
    @SerializedName("assetsDir")
    val assetsDir: String?,
    @SerializedName("darkAssetsFileName")
    val darkAssetsFileName: String?,
    /**
     * 默认是否深色主题（true-深色，false-浅色）
     */
    @SerializedName("defaultThemeDark")
    val defaultThemeDark: Boolean = true,
    @SerializedName("lightAssetsFileName")
    val lightAssetsFileName: String?,
    @SerializedName("themeGroup")
    val themeGroup: Int = 100
)
