/*
 * Holds theme and wallpaper settings as JSON text and exposes each as a JSONArray that is parsed
 * on first access. Each theme entry ties a themeGroup number to an assets directory and the file
 * names of its dark and light packages. Each wallpaper entry ties a position and a key to a
 * display name and the resource names of a thumbnail plus horizontal and vertical images.
 */
package net.fennora.sytaren.theme

import org.json.JSONArray

/**
 * This text must stay valid JSON. It is parsed only when THEME_CONFIG_JSON_ARRAY is first read, so
 * a syntax error shows up there as a JSONException and not at startup.
 */
private const val THEME_CONFIG ="""
    [
      {
        "themeGroup": 200,
        "assetsDir": "theme",
        "darkAssetsFileName": "",
        "lightAssetsFileName": "theme_light.apk"
      },
      {
        "themeGroup": 300,
        "assetsDir": "theme_wl",
        "darkAssetsFileName": "theme_dark.apk",
        "lightAssetsFileName": "theme_light.apk"
      },
      {
        "themeGroup": 400,
        "assetsDir": "theme_apfu02",
        "darkAssetsFileName": "theme_dark.apk",
        "lightAssetsFileName": "theme_light.apk"
      },
      {
        "themeGroup": 500,
        "assetsDir": "theme_jd",
        "darkAssetsFileName": "theme_dark.apk",
        "lightAssetsFileName": "theme_light.apk"
      },
      {
        "themeGroup": 600,
        "assetsDir": "theme_caft01",
        "darkAssetsFileName": "theme_dark.apk",
        "lightAssetsFileName": "theme_light.apk"
      }
    ]
"""

/**
 * In its default synchronized mode, lazy parses the text once and hands the same array to every
 * thread. If parsing throws, the next access tries again.
 */
val THEME_CONFIG_JSON_ARRAY: JSONArray by lazy { JSONArray(THEME_CONFIG) }

private const val WALLPAPER_CONFIG ="""
    [
        {
            "position":0,
            "key": "xclt",
            "name": "彩色线条",
            "thumbnail": "theme_ivi_personal_wallpaper_xsxt_thumbnail",
            "horizontal": "theme_ivi_home_img_horizontalbg",
            "vertical": "theme_ivi_home_img_verticalbg"
        },
        {
            "position":1,
            "key": "lsmf",
            "name": "炫彩流体",
            "thumbnail": "theme_ivi_personal_wallpaper_xclt_thumbnail",
            "horizontal": "theme_ivi_home_img_xclt_horizontalbg",
            "vertical": "theme_ivi_home_img_xclt_verticalbg"
        },
        {
            "position":2,
            "key": "jjhb",
            "name": "极简黑白",
            "thumbnail": "theme_ivi_personal_wallpaper_jjhb_thumbnail",
            "horizontal": "theme_ivi_home_img_jjhb_horizontalbg",
            "vertical": "theme_ivi_home_img_jjhb_verticalbg"
        },
        {
            "position":3,
            "key": "jxxq",
            "name": "简系星球",
            "thumbnail": "theme_ivi_personal_wallpaper_jxxq_thumbnail",
            "horizontal": "theme_ivi_home_img_jxxq_horizontalbg",
            "vertical": "theme_ivi_home_img_jxxq_verticalbg"
        }
    ]
"""

/**
 * Parsed lazily, the same way as the theme array. The position values run from 0 to 3 in list
 * order.
 */
val WALLPAPER_CONFIG_JSON_ARRAY: JSONArray by lazy { JSONArray(WALLPAPER_CONFIG) }
