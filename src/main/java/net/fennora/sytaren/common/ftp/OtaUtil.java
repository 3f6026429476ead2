/*
 * Formats byte counts for display and checks files against an MD5 hex digest, either on the
 * calling thread or on a background thread that posts its result to the main thread. A digest can
 * be saved to a small text file and read back from its first line. In the callback variant, each
 * early exit and the final comparison post one result to the main thread.
 */
package net.fennora.sytaren.common.ftp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DecimalFormat;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.MD5Utils;

public class OtaUtil {
    private static final String TAG = "OtaUtil";
    private static final DecimalFormat SIZE_FORMAT = new DecimalFormat("0.00");

    /**
     * Sizes above 1 GiB print in G with two decimals, sizes above 10485.76 bytes print in M, and
     * anything smaller (zero and negatives too) falls back to "0.1M". For example, 5242880 / 1024
     * / 1024 = 5.0 gives "5.00M", and exactly 1073741824 is not above G, so it prints "1024.00M".
     */
    public static String formatFileSize(long size) {
        String ret = "0.1M";
        int G = 1073741824;

        if (size > G) {
            ret = SIZE_FORMAT.format(size / 1024.0F / 1024.0F / 1024.0F) + "G";
            return ret;
        }
        // 10485.76 bytes is one hundredth of a MiB, so the smallest size shown in M is "0.01M".
        double M = 10485.76;
        if (size > M) {
            ret = SIZE_FORMAT.format(size / 1024.0F / 1024.0F) + "M";
        }

        return ret;
    }

    /**
     * Streams the file through MD5 in 8 MiB chunks. A missing file or any error (logged) yields
     * "", which callers treat as failure.
     */
    private static String getFileMd5(File file) {
        if (!file.exists()) {
            return "";
        }

        try {
            int buffSize = 1024 * 1024 * 8;
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                byte[] buffer = new byte[buffSize];
                int len;
                while ((len = raf.read(buffer)) != -1) {
                    digest.update(buffer, 0, len);
                }
                // Signum 1 keeps the digest positive. toString(16) drops leading zero digits, so
                // the loop left-pads to the 32 hex digits of a 128-bit digest; a digest starting
                // with byte 0x0a would otherwise come out 31 characters long.
                BigInteger bigInt = new BigInteger(1, digest.digest());
                StringBuilder shaBuilder = new StringBuilder(bigInt.toString(16));
                while (shaBuilder.length() < 32) {
                    shaBuilder.insert(0, "0");
                }
                return shaBuilder.toString();
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }

        return "";
    }

    /**
     * Returns the file's first line. A null or missing file, or a read error, gives "", and an
     * empty file gives null because readLine returns null at end of stream.
     */
    public static String readMd5(File file) {
        if (file == null || !file.exists()) {
            return "";
        }

        String md5 = "";
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
            md5 = bufferedReader.readLine();
        } catch (Exception e) {
            L.e(TAG, e);
            md5 = "";
        }
        return md5;
    }

    /**
     * Argument checks run on the caller's thread, but even their failures are posted to the main
     * thread so the callback thread stays consistent. Hashing runs on a new sub-thread, and the
     * comparison ignores case, so an upper-case expected digest still matches.
     */
    public static void verifyFileMd5(File file, String md5, VerifyMd5Callback callback) {
        if (md5 == null || md5.length() <= 0) {
            L.w(TAG, "checkFileMd5() md5 null");
            CBThreadPoolExecutor.runOnMainThread(() -> callback.onVerifyMd5Result(false));
            return;
        }
        if (file == null || !file.exists()) {
            L.w(TAG, "checkFileMd5() file not exists");
            CBThreadPoolExecutor.runOnMainThread(() -> callback.onVerifyMd5Result(false));
            return;
        }

        CBThreadPoolExecutor.runOnNewSubThread(() -> {
            final long ms = System.currentTimeMillis();
            String fileMD5 = getFileMd5(file);
            if (fileMD5.length() <= 0) {
                L.w(TAG, "checkFileMd5() fileMD5 null");
                CBThreadPoolExecutor.runOnMainThread(() -> callback.onVerifyMd5Result(false));
                return;
            }

            L.d(TAG, "verifyFileMd5() cost: " + (System.currentTimeMillis() - ms));
            CBThreadPoolExecutor.runOnMainThread(() -> callback.onVerifyMd5Result(fileMD5.equalsIgnoreCase(md5)));
        });
    }

    /**
     * Blocking variant that hashes on the calling thread with MD5Utils instead of the local
     * chunked reader, returning false for the same invalid inputs.
     */
    static boolean verifyFileMd5(File file, String md5) {
        if (md5 == null || md5.length() <= 0) {
            L.w(TAG, "checkFileMd5() md5 null");
            return false;
        }

        if (file == null || !file.exists()) {
            L.w(TAG, "checkFileMd5() file not exists");
            return false;
        }

        final long ms = System.currentTimeMillis();
        String fileMD5 = MD5Utils.getFileMD5(file);
        if (fileMD5.length() <= 0) {
            L.w(TAG, "checkFileMd5() fileMD5 null");
            return false;
        }

        L.d(TAG, "verifyFileMd5() cost: " + (System.currentTimeMillis() - ms));
        return fileMD5.equalsIgnoreCase(md5);
    }

    /**
     * Overwrites the file (append false) with just the digest and no newline, so readMd5 gets it
     * back as the first line. A null file or empty digest leaves the file untouched.
     */
    public static void writeMd5(File file, String md5) {
        if (file == null) {
            L.d(TAG, "writeMD5 return because file null");
            return;
        }

        if (md5 == null || md5.length() <= 0) {
            L.d(TAG, "writeMD5 return because md5 null");
            return;
        }

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, false))) {
            writer.append(md5);
            L.d(TAG, "writeMd5() md5 " + md5 + " to file " + file.getAbsolutePath());
        } catch (IOException e) {
            L.e(TAG, e);
        }
    }
}
