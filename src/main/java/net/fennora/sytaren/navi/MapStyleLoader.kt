/*
 * Reads a custom map style from two asset files in one directory and applies it to an AMap. load
 * reads both files through readAsset and builds CustomMapStyleOptions only when both returned
 * bytes.
 */
package net.fennora.sytaren.navi

import android.content.Context
import com.amap.api.maps.AMap
import com.amap.api.maps.model.CustomMapStyleOptions
import java.io.ByteArrayOutputStream
import java.io.File

class MapStyleLoader(private val context: Context, private val assetsDir: String) {

    /**
     * Copies the whole asset into memory in 1024-byte chunks. Any exception, such as a missing
     * file, gives null instead of propagating.
     */
    private fun readAsset(
        context: Context,
        fileName: String
    ): ByteArray? {
        return try {
            context.assets.open(fileName).use { inputStream ->
                ByteArrayOutputStream().use { outputStream ->
                    val buffer = ByteArray(1024)
                    var len: Int
                    while (inputStream.read(buffer)
                        .also { len = it } != -1
                    ) {
                        outputStream.write(buffer, 0, len)
                    }
                    outputStream.toByteArray()
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    fun load(aMap: AMap) {
        // For example, assetsDir "mapstyle" opens "mapstyle/style.data", since Android's separator
        // is a slash.
        val data = readAsset(context, assetsDir + File.separator + "style.data")
        val extraData = readAsset(context, assetsDir + File.separator + "style_extra.data")

        // If either file is missing or empty, nothing is applied and the map keeps its current
        // style.
        if (data != null && data.isNotEmpty() && extraData != null && extraData.isNotEmpty()) {
            // 创建并配置样式
            val style = CustomMapStyleOptions()
            style.isEnable = true

            // 分别设置基础样式和扩展样式
            style.setStyleData(data)
            style.setStyleExtraData(extraData)

            aMap.setCustomMapStyle(style)
        }
    }
}
