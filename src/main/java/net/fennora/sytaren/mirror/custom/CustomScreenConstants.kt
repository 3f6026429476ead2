/*
 * Holds the string keys that link the custom home screens together. LAYER values name whole
 * layouts, WIDGET values name the widgets a container can show, and TITLE values are Chinese
 * display titles. Each group is a nested interface with a companion object, so a key is read as
 * CustomScreenConstants.WIDGET.MUSIC. Every entry is a const val, so it can be passed as an
 * annotation argument such as @HomeLayout(key = ...) or @HomeContainer(defaultWidget = ...).
 */
package net.fennora.sytaren.mirror.custom

interface CustomScreenConstants {
    interface LAYER {
        companion object {
            const val DEFAULT_PORT = "custom_default_port"
            const val PHONE_PORT = "custom_phone_port"
            const val DEFAULT_LAND = "custom_default_land"
            const val WIDE_LAND = "custom_wide_land"
            const val WIDE_LAND_LIST = "custom_wide_land_list"
            const val WIDE_LAND_SMALL_MAP = "custom_wide_land_small_map"
        }
    }

    /**
     * The string value is the key, not the constant name. MUSIC holds "widget_music_31", and only
     * some values carry the "widget_" prefix, so match on the value when editing.
     */
    interface WIDGET {
        companion object {
            // 镜像
            const val MIRROR = "mirror"
            // 地图（大）
            const val MAP_BIG = "map_big"
            // 地图信息
            const val MAP_INFO = "widget_map_info"
            // 地图（小）
            const val MAP_SMALL = "widget_map_small"
            // 地图（HUD）
            const val MAP_HUD = "widget_map_hud"
            // 音乐 3:1
            const val MUSIC = "widget_music_31"
            // 音乐 3:2
            const val MUSIC_32 = "widget_music_32"
            // 天气
            const val WEATHER = "widget_weather"
            // 天气 3:2
            const val WEATHER_32 = "widget_weather_32"
            // 空调
            const val AIR_CONDITIONER = "air_conditioner"
            // 空调 3:2
            const val AIR_CONDITIONER_32 = "air_conditioner_32"
            // 手机控车
            const val CAR_CONTROL = "car_control"
            // 车控胎压
            const val TIRE_PRESSURE = "tire_pressure"
            // 平行世界
            const val TWIN = "twin"
            // test
            const val TEST = "test"
            // test2
            const val TEST2 = "test2"
            // test3
            const val TEST3 = "test3"
        }
    }

    /**
     * Holds one title for each WIDGET entry, in the same order, with the same 32 suffix on the 3:2
     * variants.
     */
    interface TITLE {
        companion object {
            // 镜像
            const val MIRROR_TITLE = "镜像"
            // 地图（大）
            const val MAP_BIG_TITLE = "大地图"
            // 地图信息
            const val MAP_INFO_TITLE = "地图信息"
            // 地图（小）
            const val MAP_SMALL_TITLE = "小地图"
            // 地图（HUD）
            const val MAP_HUD_TITLE = "地图HUD"
            // 音乐
            const val MUSIC_TITLE = "音乐"
            // 音乐32
            const val MUSIC_TITLE_32 = "音乐32"
            // 天气
            const val WEATHER_TITLE = "天气"
            // 天气32
            const val WEATHER_TITLE_32 = "天气32"
            // 空调
            const val AIR_CONDITIONER_TITLE = "空调"
            // 空调32
            const val AIR_CONDITIONER_TITLE_32 = "空调32"
            // 手机控车
            const val CAR_CONTROL_TITLE = "手机控车"
            // 车控胎压
            const val TIRE_PRESSURE_TITLE = "车控胎压"
            // 平行世界
            const val TWIN_TITLE = "平行世界"
            // test
            const val TEST_TITLE = "测试"
            // test2
            const val TEST2_TITLE = "测试2"
            // test3
            const val TEST3_TITLE = "测试3"
        }
    }
}
