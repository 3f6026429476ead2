/*
 * Stand-in for cn.trinea.android.common.util.FileUtils of the trinea android-common library
 * (not served by a registry). Only the members the app calls, working on java.io files.
 */
package cn.trinea.android.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Locale;

public class FileUtils {

    private FileUtils() {
    }

    /**
     * The file's text (lines joined by "\r\n" after the first), or null when it is not a file.
     */
    public static StringBuilder readFile(File file, String charsetName) {
        StringBuilder content = new StringBuilder();
        if (file == null || !file.isFile()) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charsetName))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (content.length() > 0) {
                    content.append("\r\n");
                }
                content.append(line);
            }
            return content;
        } catch (IOException e) {
            throw new RuntimeException("IOException occurred. ", e);
        }
    }

    public static StringBuilder readFile(String filePath, String charsetName) {
        return filePath == null ? null : readFile(new File(filePath), charsetName);
    }

    /**
     * Writes the text, creating the parent folders; false when there is no text.
     */
    public static boolean writeFile(String filePath, String content) {
        return writeFile(filePath, content, false);
    }

    public static boolean writeFile(String filePath, String content, boolean append) {
        if (content == null || content.isEmpty()) {
            return false;
        }
        makeDirs(filePath);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(filePath, append), "UTF-8")) {
            writer.write(content);
            return true;
        } catch (IOException e) {
            throw new RuntimeException("IOException occurred. ", e);
        }
    }

    public static boolean writeFile(String filePath, InputStream stream) {
        makeDirs(filePath);
        try (OutputStream out = new FileOutputStream(filePath)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            throw new RuntimeException("IOException occurred. ", e);
        }
    }

    public static boolean copyFile(String sourceFilePath, String destFilePath) {
        try (InputStream in = new FileInputStream(sourceFilePath)) {
            return writeFile(destFilePath, in);
        } catch (IOException e) {
            throw new RuntimeException("FileNotFoundException occurred. ", e);
        }
    }

    /**
     * For a path with no folder part, the library's makeDirs returns false, but this stub resolves
     * the path to an absolute one and returns true when no parent folder is left.
     */
    public static boolean makeDirs(String filePath) {
        if (filePath == null) {
            return false;
        }
        File parent = new File(filePath).getAbsoluteFile().getParentFile();
        return parent == null || parent.isDirectory() || parent.mkdirs();
    }

    public static boolean isFileExist(String filePath) {
        return filePath != null && !filePath.isEmpty() && new File(filePath).isFile();
    }

    /**
     * Deletes a file or a folder with its contents; true when it no longer exists.
     */
    public static boolean deleteFile(String path) {
        if (path == null || path.trim().isEmpty()) {
            return true;
        }
        File file = new File(path);
        if (!file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child.getAbsolutePath());
                }
            }
        }
        return file.delete();
    }

    /**
     * Size for people: "512 B", "1.5 KB", "3.2 MB".
     */
    public static String readableFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        final String[] units = {"B", "KB", "MB", "GB", "TB"};
        int group = (int) (Math.log10(size) / Math.log10(1024));
        group = Math.min(group, units.length - 1);
        return String.format(Locale.US, "%.1f %s", size / Math.pow(1024, group), units[group]);
    }
}
