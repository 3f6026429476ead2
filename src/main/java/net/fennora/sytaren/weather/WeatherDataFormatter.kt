/*
 * Translates between Chinese weekday names and the digit strings "1" to "7". It also maps Chinese
 * weather descriptions to integer type codes from 1 to 32. Each function is a stateless lookup,
 * and the AMap forecast path uses getShowWeek to give each forecast day's week digit a display
 * name.
 */
package net.fennora.sytaren.weather

object WeatherDataFormatter {
    /**
     * 星期文字->星期数字
     */
    fun getWeek(weekString: String): String {
        // Only 星期一 to 星期六 are matched, so any other input falls through to "7", including an empty
        // or misspelled string.
        return when (weekString) {
            "星期一" -> "1"
            "星期二" -> "2"
            "星期三" -> "3"
            "星期四" -> "4"
            "星期五" -> "5"
            "星期六" -> "6"
            else -> "7"
        }
    }

    /**
     * 显示的星期
     */
    fun getShowWeek(week: String): String {
        // This is the inverse of getWeek for "1" to "6"; any other value, such as "7" or "0",
        // becomes 星期天.
        return when (week) {
            "1" -> "星期一"
            "2" -> "星期二"
            "3" -> "星期三"
            "4" -> "星期四"
            "5" -> "星期五"
            "6" -> "星期六"
            else -> "星期天"
        }
    }

    /**
     * 天气描述对应到天气类型编号
     * @param type 天气描述
     * @return 天气类型编号
     */
    fun getWeatherType(type: String?): Int {
        // 32 is the fallback code, returned both for null and for any description not listed
        // below.
        var resultType = 32
        if (type == null) {
            return resultType
        }

        // Matching is by exact string equality, and several descriptions share one code: "中雨" and
        // "小雨-中雨" both give 12, and "霾" and "中度霾" both give 6.
        when (type) {
            "晴" -> resultType = 1
            "多云", "少云", "晴间多云" -> resultType = 2
            "阴" -> resultType = 3
            "有风", "平静", "和风", "微风", "清风" -> resultType = 4
            "大风", "烈风", "疾风", "飓风", "强风/劲风", "风暴", "狂暴风", "热带风暴" -> resultType = 5
            "雾", "轻雾" -> resultType = 28
            "大雾", "浓雾", "强浓雾", "特强浓雾" -> resultType = 29
            "霾" -> resultType = 6
            "中度霾" -> resultType = 6
            "重度霾" -> resultType = 7
            "严重霾" -> resultType = 7
            "阵雨", "强阵雨" -> resultType = 8
            "雷阵雨", "强雷阵雨" -> resultType = 9
            "雷阵雨并伴有冰雹" -> resultType = 10
            "雨", "小雨", "毛毛雨/细雨" -> resultType = 11
            "中雨", "小雨-中雨" -> resultType = 12
            "大雨", "中雨-大雨" -> resultType = 13
            "暴雨", "大雨-暴雨" -> resultType = 14
            "大暴雨", "暴雨-大暴雨" -> resultType = 15
            "特大暴雨", "大暴雨-特大暴雨" -> resultType = 16
            "极端降雨" -> resultType = 17
            "冻雨", "雨夹雪", "阵雨夹雪", "雨雪天气" -> resultType = 18
            "雪", "小雪" -> resultType = 19
            "阵雪" -> resultType = 20
            "中雪", "小雪-中雪" -> resultType = 21
            "大雪", "中雪-大雪" -> resultType = 22
            "暴雪", "大雪-暴雪" -> resultType = 23
            "浮尘" -> resultType = 24
            "扬尘" -> resultType = 25
            "沙尘暴", "强沙尘暴" -> resultType = 26
            "龙卷风" -> resultType = 27
            "热" -> resultType = 30
            "冷" -> resultType = 31
            else -> resultType = 32
        }
        return resultType
    }
}
