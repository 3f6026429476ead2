/*
 * Lists absolute paths of .mp4 files, matching the extension case-insensitively, in the app's
 * external "video" files directory, sorted by path; missing storage or directory gives an empty
 * list.
 */
package net.fennora.sytaren.utils;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 演示视频：应用外部存储 video 目录下的 mp4 文件，按文件名排序
 */
public class VideoUtil {

    public static List<String> getCRCP03VideoPathList(Context context) {
        List<String> paths = new ArrayList<>();
        File dir = context.getExternalFilesDir("video");
        // listFiles returns null when dir is not a readable directory.
        File[] files = dir == null ? null : dir.listFiles((d, name) -> name.toLowerCase().endsWith(".mp4"));
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }
}
