/*
 * Debug recorder that appends one CSV line per frame to frame_cost.csv in the log directory. All
 * methods share one static writer under the class lock. start opens the file once in append mode,
 * and writeCost does nothing until then. stop closes the writer and clears it, so a later start
 * reopens the file.
 */
package net.fennora.sytaren.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * 投屏帧耗时记录（调试）：start 后每帧一行 CSV 写入日志目录的 frame_cost.csv，stop 关闭
 */
public class FrameRecordUtil {
    private static final String TAG = "FrameRecordUtil";
    private static Writer sWriter;

    public static synchronized void start() {
        if (sWriter != null) {
            return;
        }
        try {
            sWriter = new FileWriter(new File(FileStorageManager.getLogDir(), "frame_cost.csv"), true);
        } catch (IOException e) {
            L.e(TAG, e);
        }
    }

    public static synchronized void writeCost(String csvLine) {
        if (sWriter == null) {
            return;
        }
        try {
            sWriter.write(csvLine);
            sWriter.write('\n');
        } catch (IOException e) {
            L.e(TAG, e);
        }
    }

    public static synchronized void stop() {
        if (sWriter == null) {
            return;
        }
        try {
            sWriter.close();
        } catch (IOException e) {
            L.e(TAG, e);
        }
        sWriter = null;
    }
}
