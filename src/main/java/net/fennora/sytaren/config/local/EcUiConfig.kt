/*
 * Holds UI settings read by Gson and turns the configured names into Android resources at call
 * time. A font path is loaded from the application's assets. A literal desktop title is preferred
 * over a string resource looked up by name. A desktop icon name is searched among drawables, then
 * mipmaps. Null or empty names yield null or 0 instead of failing.
 */
package net.fennora.sytaren.config.local

import android.graphics.Typeface

import com.blankj.utilcode.util.ResourceUtils
import com.blankj.utilcode.util.Utils
import com.google.gson.annotations.SerializedName

import net.fennora.sytaren.common.base.MainApplication

/**
 * UI配置
 */
data class EcUiConfig(
    /**
     * 虚拟屏中最外层容器类名，如com.ecarx.map.FloatBackgroundLayerMapFrameLayout
     */
    @SerializedName("virtualScreenRootClass")
    val virtualScreenRootClass: String?,
    /**
     * 字体的assets路径：如：assets/font/xxx.ttf
     */
    @SerializedName("font")
    val font: String?,

    /**
     * 车机桌面宫格项的高
     */
    @SerializedName("palaceItemHeight")
    val palaceItemHeight: Int = 0,

    /**
     * 车机桌面宫格项的宽
     */
    @SerializedName("palaceItemWidth")
    val palaceItemWidth: Int = 0,

    /**
     * 车机桌面宫格项的最小列间距
     */
    @SerializedName("palaceMinColSpace")
    val palaceMinColSpace: Int = 0,

    /**
     * 车机桌面宫格项的最小行间距
     */
    @SerializedName("palaceMinRowSpace")
    val palaceMinRowSpace: Int = 0,

    /**
     * 车机桌面应用标题
     */
    @SerializedName("carDesktopTitle")
    val carDesktopTitle: String?,

    /**
     * 车机桌面应用标题字符串资源名
     */
    @SerializedName("carDesktopTitleResName")
    val carDesktopTitleResName: String?,

    /**
     * 车机桌面应用大图标资源名
     */
    @SerializedName("carDesktopIconResName")
    val carDesktopIconResName: String?
) {

    fun getTypeface(): Typeface? {
        // With a null or empty path no asset is opened and the caller gets null.
        return if (font.isNullOrEmpty()) null else {
            // The path must be relative to the assets root; a missing file makes createFromAsset
            // throw, and nothing here catches it.
            Typeface.createFromAsset(MainApplication.getInstance().assets, font)
        }
    }

    fun getCarDesktopTitleString(): String? {
        return when {
            // The resource name is used only when the literal title is null or empty.
            carDesktopTitle.isNullOrEmpty() -> {
                if (carDesktopTitleResName.isNullOrEmpty()) null else {
                    try {
                        // An unknown name gives an id that getString cannot resolve, so the
                        // exception becomes null.
                        Utils.getApp().getString(ResourceUtils.getStringIdByName(carDesktopTitleResName))
                    } catch (e: Exception) {
                        null
                    }
                }
            }
            else -> {
                carDesktopTitle
            }
        }
    }

    fun getCarDesktopIconResId(): Int {
        return if (!carDesktopIconResName.isNullOrEmpty()) {
            // A non-positive id means the name was not found, so the same name is retried among
            // mipmaps.
            var resId = ResourceUtils.getDrawableIdByName(carDesktopIconResName)
            if (resId <= 0) {
                resId = ResourceUtils.getMipmapIdByName(carDesktopIconResName)
            }
            // This is still 0 or less if neither lookup found the name.
            resId
        } else {
            0
        }
    }
}
