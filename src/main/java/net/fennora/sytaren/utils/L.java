/*
 * Routes app log calls to logcat or to a registered output callback, and also appends them to
 * per-process daily text files, with a separate panic file for crash-level records. Every level
 * method funnels into log() or the private e(), which pick the destination. File writes go through
 * synchronized append2File calls against one of two LogEntry objects, which lazily open and rotate
 * their files. init() must run before anything reaches a file: until then both entries are null
 * and file writes are dropped. All state is static and shared by every caller in the process;
 * destroy() closes the writers, and the next write reopens them.
 */
package net.fennora.sytaren.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class L {

    /**
     * Rotation threshold of 20 * 1024 * 1024 = 20971520. It is compared with mWritedBytes, which
     * counts characters written rather than encoded bytes.
     */
    private static final int MAX_FILE_LENGTH = 1024 * 1024 * 20; // 最大文件大小

    /**
     * Shared timestamp formatter. SimpleDateFormat is not thread-safe, so it is used only inside
     * the synchronized append2File methods.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
    /**
     * Minimum priority that reaches a file and, unless sEnableLogcat is set, logcat. It starts at
     * ERROR, so by default log() lets only ERROR and ASSERT through.
     */
    private static int logLevel = Log.ERROR;
    /**
     * Minimum priority forwarded to mLogOutPutCallback. A line reaches the callback only if it
     * also passed log()'s first check, which is either sEnableLogcat or priority >= logLevel.
     */
    private static int mLogOutPutLevel = Log.ERROR;
    /**
     * Writer state for the daily log file; null until init().
     */
    private static LogEntry mLogEntry;
    /**
     * Writer state for panic/panic.log; only panic() writes to it.
     */
    private static LogEntry mPanicLogEntry;
    /**
     * When true, log() lets every priority through to logcat or the callback, but the file still
     * gets only priorities at or above logLevel.
     */
    private static boolean sEnableLogcat = false;
    /**
     * While non-null, it replaces logcat and the files entirely: no logging path writes to disk.
     */
    private static LogOutPutCallback mLogOutPutCallback;

    /**
     * Cleans the log directory and each of its immediate subdirectories, which hold the
     * per-process logs. It deletes dated log files more than three days old. Deeper folders, such
     * as a process's panic directory, are not visited.
     */
    public static void deleteOldFiles() {
        File logDir = getLogDir();
        deleteOldLogFiles(logDir, "log_");
        if (logDir.isDirectory()) {
            // Only directories are listed. listFiles returns null on an I/O error, hence the null
            // check.
            File[] appInternalDirs = logDir.listFiles(File::isDirectory);
            if (appInternalDirs != null) {
                for (File internalDir : appInternalDirs) {
                    deleteOldLogFiles(internalDir, "log_");
                }
            }
        }
    }

    /**
     * Keeps the application context, so the entries never hold an Activity. Repeated calls leave
     * existing entries and their open writers untouched.
     */
    public static void init(Context context) {
        Context appContext = context.getApplicationContext();
        if (mLogEntry == null) {
            mLogEntry = new LogEntry(appContext, false);
        }
        if (mPanicLogEntry == null) {
            mPanicLogEntry = new LogEntry(appContext, true);
        }
    }

    private static File getLogDir() {
        return FileStorageManager.getLogDir();
    }

    /**
     * True only when the level is exactly VERBOSE, not merely when it is DEBUG or lower.
     */
    public static boolean isDebug() {
        return logLevel == Log.VERBOSE;
    }

    public static void enableLogcat(boolean enableLogcat) {
        sEnableLogcat = enableLogcat;
    }

    public static void setLogLevel(int logLevel) {
        L.logLevel = logLevel;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * The confirmation line is logged at DEBUG after the callback is installed. It reaches the new
     * callback only if DEBUG passes both log()'s first check and the new output level.
     */
    public static void setLogOutPutCallback(int logOutPutLevel, LogOutPutCallback logOutPutCallback) {
        L.mLogOutPutLevel = logOutPutLevel;
        L.mLogOutPutCallback = logOutPutCallback;
        d("L", "setLogOutPutCallback: level=" + logOutPutLevel + " " + logOutPutCallback);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void e(String tag, String msg) {
        e(tag, Thread.currentThread(), null, msg, false);
    }

    public static void e(String tag, String msg, boolean flush) {
        e(tag, Thread.currentThread(), null, msg, flush);
    }

    public static void e(String tag, Throwable e) {
        e(tag, Thread.currentThread(), e, null, false);
    }

    public static void e(String tag, Throwable e, String msg) {
        e(tag, Thread.currentThread(), e, msg, false);
    }

    public static void e(String tag, Thread t, Throwable e) {
        e(tag, t, e, null, false);
    }

    /**
     * Splits long messages into pieces before logging; see tolong().
     */
    public static void e_tolong(String tag, String msg) {
        tolong(Log.ERROR, tag, msg);
    }

    public static void d_tolong(String tag, String msg) {
        tolong(Log.DEBUG, tag, msg);
    }

    /**
     * Error path shared by all e() overloads. It ignores logLevel and sEnableLogcat: errors go to
     * the callback when ERROR meets its output level, and otherwise to logcat plus the daily file.
     * A call with neither a throwable nor text is dropped.
     */
    private static void e(String tag, Thread t, Throwable e, String msg, boolean flush) {
        if (e == null && (msg == null || msg.length() == 0)) {
            return;
        }
        if (mLogOutPutCallback != null) {
            if (Log.ERROR >= mLogOutPutLevel)
                mLogOutPutCallback.println(Log.ERROR, tag, msg + "\n" + Log.getStackTraceString(e));
        } else {
            if (msg != null && msg.length() > 0) {
                Log.e(tag, msg);
            }
            if (e != null) {
                e.printStackTrace();
            }
            // The file is flushed at once when a throwable is present or the caller asked for it,
            // so a stack trace is on disk even if the process dies next. Plain messages stay
            // buffered.
            append2File(tag, getStringLevel(Log.ERROR), t, e, msg, e != null || flush);
        }
    }

    /**
     * Works like the private e() but also writes to the panic file. The level tag is "P", from the
     * Integer.MAX_VALUE case in getStringLevel.
     */
    public static void panic(String tag, Throwable e, String msg) {
        if (e == null && (msg == null || msg.length() == 0)) {
            return;
        }
        if (mLogOutPutCallback != null) {
            if (Log.ERROR >= mLogOutPutLevel)
                mLogOutPutCallback.println(Log.ERROR, tag, msg + "\n" + Log.getStackTraceString(e));
        } else {
            if (msg != null && msg.length() > 0) {
                Log.e(tag, msg);
            }
            if (e != null) {
                e.printStackTrace();
            }
            // Flushes only when a throwable is passed; a text-only panic stays buffered.
            append2PanicFile(tag, getStringLevel(Integer.MAX_VALUE), Thread.currentThread(), e, msg, e != null);
        }
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void p(String tag, String msg) {
        w(tag, msg);
    }

    /**
     * Logs the message, then the current call stack, both at WARN. Element 0 of the new Error's
     * trace is ps itself, so starting the loop at 1 begins the output with the caller.
     */
    public static void ps(String tag, String msg) {
        w(tag, msg);
        Error ex = new Error();
        StackTraceElement[] elements = ex.getStackTrace();
        StringBuilder str = new StringBuilder();
        int count = elements.length;
        for (int i = 1; i < count; ++i) {
            str.append(elements[i].toString());
            str.append("\n");
        }
        w(tag, str.toString());
    }

    /**
     * Applies two filters. The first decides whether the line goes anywhere: any priority when
     * sEnableLogcat is on, otherwise priority >= logLevel. The second limits the file to priority
     * >= logLevel. Example: with logLevel ERROR (6) and logcat enabled, a DEBUG (3) line reaches
     * logcat but not the file.
     */
    public static void log(int priority, String tag, String msg) {
        boolean isLogCatFilter = sEnableLogcat || priority >= logLevel;
        if (!isLogCatFilter || msg == null || msg.isEmpty())
            return;
        if (mLogOutPutCallback != null) {
            if (priority >= mLogOutPutLevel)
                mLogOutPutCallback.println(priority, tag, msg);
        } else {
            Log.println(priority, tag, msg);
            if (priority >= logLevel) {
                append2File(tag, getStringLevel(priority), Thread.currentThread(), null, msg, false);
            }
        }
    }


    /**
     * Maps Android priorities to the one-letter tags written in the file. Integer.MAX_VALUE is the
     * panic marker, and any other unknown value is written as its number.
     */
    private static String getStringLevel(int priority) {
        switch (priority) {
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            case Log.ASSERT:
                return "A";
            case Integer.MAX_VALUE:
                return "P";
            default:
                return Integer.toString(priority);
        }
    }

    private static synchronized void append2File(String tag, String stringLevel, Thread t, Throwable e, String msg, boolean check) {
        append2File(mLogEntry, tag, stringLevel, t, e, msg, check);
    }

    /**
     * Each panic record goes to both the daily log and panic.log, so the daily file keeps the full
     * sequence of events.
     */
    private static synchronized void append2PanicFile(String tag, String stringLevel, Thread t, Throwable e, String msg, boolean check) {
        append2File(mLogEntry, tag, stringLevel, t, e, msg, check);
        append2File(mPanicLogEntry, tag, stringLevel, t, e, msg, check);
    }

    /**
     * Writes one record, then rotates the file when the counted size passes MAX_FILE_LENGTH. It
     * returns true only after a rotation attempt. A plain write returns false, as do empty input
     * and a missing entry or writer. An IOException while writing closes the writer, and the next
     * call reopens the file through getLogFile().
     */
    private static synchronized boolean append2File(LogEntry logEntry, String tag, String stringLevel, Thread t, Throwable e, String msg, boolean check) {
        if ((msg == null || msg.length() == 0) && e == null) {
            return false;
        }
        if (logEntry == null) {
            return false;
        }
        OutputStreamWriter out = logEntry.getLogFile();
        if (out == null) {
            return false;
        }
        Thread th = t;
        if (th == null) {
            th = Thread.currentThread();
        }
        long tid = th.getId();
        // Thread ids 1 and 2 are replaced with the process id. Any other Java thread id is printed
        // as is, right-aligned in six columns.
        if (tid == 1 || tid == 2) {
            tid = android.os.Process.myPid();
        }
        String str;
        try {
            if (msg != null && msg.length() > 0) {
                // Record layout is [timestamp]:<tid> <level>/<tag>(<thread name>)  <text>. A
                // throwable gets its own record, with its full printed stack trace as the text.
                str = String.format(Locale.ENGLISH, "[%s]:%6d %s/%s(%s)  %s\n", TIME_FORMAT.format(new Date()), tid, stringLevel, tag, th.getName(), msg);
                out.write(str);
                logEntry.mWritedBytes += str.length();
            }
            if (e != null) {
                StringWriter writer = new StringWriter();
                PrintWriter printWriter = new PrintWriter(writer);
                e.printStackTrace(printWriter);
                str = String.format(Locale.ENGLISH, "[%s]:%6d %s/%s(%s)  %s\n", TIME_FORMAT.format(new Date()), tid, stringLevel, tag, th.getName(), writer.toString());
                out.write(str);
                logEntry.mWritedBytes += str.length();
            }
            // Without a flush, records stay buffered in the writer until a later flushed write or
            // destroy().
            if (check) {
                out.flush();
            }
            // Compares only counted characters. The count restarts from the file's length whenever
            // getLogFile() reopens the file.
            if (logEntry.mLogFile != null && logEntry.mWritedBytes > MAX_FILE_LENGTH) {
                if (logEntry.mIsPanicLog) {
                    /**
                     * 处理panic日志时，将panic.log转成panic.log.tmp文件，
                     * 截取panic.log.tmp文件后的10M内容，重新写入panic.log,
                     * 删除panic.log.tmp文件
                     */
                    logEntry.destroy();
                    // destroy() has closed the writer, and after the rename nothing exists at
                    // mLogFile. Each getLogFile() call below therefore works on a fresh panic.log,
                    // whose length of zero resets the count.
                    String oldPanicPath = logEntry.mLogFile.getAbsolutePath();
                    try {
                        File newPanicFile = new File(oldPanicPath + ".tmp");
                        if (newPanicFile.exists()) {
                            newPanicFile.delete();
                        }
                        logEntry.mLogFile.renameTo(newPanicFile);
                        BufferedReader reader = new BufferedReader(new FileReader(newPanicFile));
                        String line;
                        // Drops whole lines until about MAX_FILE_LENGTH / 2 = 10485760 characters
                        // are counted, each line plus one for its newline. Roughly the newer half
                        // of the file is copied back.
                        long length = MAX_FILE_LENGTH / 2; // 跳过前10M内容
                        while ((line = reader.readLine()) != null) {
                            if (length > 0) {
                                length -= line.length() + 1;
                            } else {
                                logEntry.getLogFile().write(line);
                                logEntry.getLogFile().write("\n");
                            }
                        }
                        newPanicFile.delete();
                        return true;
                    } catch (Throwable e1) {
                        e1.printStackTrace();
                    }
                } else {
                    // Rotates the daily log by renaming the full file to the first unused numeric
                    // suffix; for example, with .1 and .2 present it becomes .3. The next
                    // getLogFile() finds mLogFile missing and opens a new file for the current
                    // date.
                    logEntry.destroy();
                    String oldFilename = logEntry.mLogFile.getAbsolutePath();
                    int i = 1;
                    try {
                        while (true) {
                            File file = new File(oldFilename + "." + i);
                            if (!file.exists()) {
                                logEntry.mLogFile.renameTo(file);
                                return true;
                            }

                            i++;
                        }
                    } catch (Throwable e1) {
                        e1.printStackTrace();
                    }
                }
                return true;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            logEntry.destroy();
            return false;
        }
        return false;
    }


    /**
     * Matches names, ignoring case, that start with the prefix and end in .log or .log.<n>, so
     * rotated pieces age along with the base file. The ten characters after the prefix are parsed
     * as yyyy_MM_dd, and names that don't parse are left alone.
     */
    private static void deleteOldLogFiles(File dir, final String logPrefix) {
        String[] oldLogFiles = dir.list((dir1, name) -> {
            String filename = name.toLowerCase();
            return filename.startsWith(logPrefix) && filename.matches(".*\\.log(\\.\\d+)?$");
        });

        if (oldLogFiles == null || oldLogFiles.length <= 0) {
            return;
        }
        // delete old log files (3 days)
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd", Locale.ENGLISH);
        Date nowDate = new Date();
        for (String filename : oldLogFiles) {
            String dateStr = filename.substring(logPrefix.length(), logPrefix.length() + 10);
            try {
                Date date = sdf.parse(dateStr);
                long differenceDays = getDifferenceDays(date, nowDate);
                // Counts whole days from midnight of the file's date, truncated. A file dated four
                // days earlier gives 4 and is deleted; one dated three days earlier gives 3 and is
                // kept.
                if (differenceDays > 3) {
                    File oldFile = new File(dir, filename);
                    oldFile.delete();
                }
            } catch (ParseException ignored) {
            }
        }
    }

    /**
     * Truncates toward zero, so 3 days and 23 hours counts as 3.
     */
    private static long getDifferenceDays(Date d1, Date d2) {
        long diff = d2.getTime() - d1.getTime();
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }

    /**
     * Cuts msg into pieces of 2001 minus the tag length characters and sends each piece through
     * e() or log(). Any priority other than ERROR or DEBUG sends nothing. Example: tag "Net" (3
     * characters) and a 5000-character msg give pieces of 1998, 1998 and a final 1004.
     */
    public static void tolong(int priority, String tag, String msg) {
        int i = 2001 - tag.length();
        while (msg.length() > i) {
            String logContent = msg.substring(0, i);
            msg = msg.substring(i);
            if (priority == Log.ERROR)
                e(tag, Thread.currentThread(), null, logContent, false);
            if (priority == Log.DEBUG)
                log(Log.DEBUG, tag, logContent);
        }
        if (priority == Log.ERROR)
            e(tag, Thread.currentThread(), null, msg, false);
        if (priority == Log.DEBUG)
            log(Log.DEBUG, tag, msg);
    }

    /**
     * Closes both writers but keeps the entries, so a later write reopens the files.
     */
    public static void destroy() {
        if (mLogEntry != null) mLogEntry.destroy();
        if (mPanicLogEntry != null) mPanicLogEntry.destroy();
    }

    /**
     * Lazily opens and tracks one log file: its writer, its path and a running character count. A
     * flag stops further attempts after a permanent failure.
     */
    private static class LogEntry {

        private final Context mAppContext;
        private final boolean mIsPanicLog;
        /**
         * Once set, getLogFile() returns null for the life of this entry, and nothing more is
         * written.
         */
        private boolean sLogFileNotFound = false;
        private OutputStreamWriter mOutputStreamWriter;
        private File mLogFile;
        private long mWritedBytes;

        public LogEntry(Context context, boolean isPanicLog) {
            mAppContext = context;
            mIsPanicLog = isPanicLog;
        }

        /**
         * Returns the open writer, or opens the file in append mode. If the file was deleted or
         * renamed underneath it, the old writer is closed first so a new file is created. The path
         * is the log directory, then the process-name folder if there is one, then either
         * panic/panic.log or log_<yyyy_MM_dd>.log.
         */
        private OutputStreamWriter getLogFile() {
            if (mLogFile != null && !mLogFile.exists()) {
                destroy();
            }
            if (mOutputStreamWriter != null) {
                return mOutputStreamWriter;
            }
            if (sLogFileNotFound) {
                return null;
            }
            String processName;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Before API 28, the name is found by matching this pid among the running app
                // processes; if none matches, it stays empty.
                processName = Application.getProcessName();
            } else {
                int pid = android.os.Process.myPid();
                processName = "";
                ActivityManager manager = (ActivityManager) mAppContext.getSystemService(Context.ACTIVITY_SERVICE);
                for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                    if (process.pid == pid) {
                        processName = process.processName;
                    }
                }
            }
            if (processName != null && processName.length() > 0) {
                String pkgName = mAppContext.getPackageName();
                // Strips the package name and colons. A process named <package>:remote becomes
                // "remote", and the main process becomes empty, so its logs sit directly in the
                // log directory.
                processName = processName.replace(pkgName, "").replace(":", "");
            }
            // Processes with these names never get a log file, and the flag makes the refusal
            // permanent.
            if ("ble".equalsIgnoreCase(processName)
                    || "channel".equalsIgnoreCase(processName)
                    || "filedownloader".equalsIgnoreCase(processName)
                    || "server".equalsIgnoreCase(processName)
                    || processName.startsWith("vms")
                    || processName.startsWith("native")) {
                sLogFileNotFound = true;
                return null;
            }

            final String DATE_FILENAME = new SimpleDateFormat("yyyy_MM_dd", Locale.ENGLISH).format(new Date());
            final String LOG_PATH = L.getLogDir().getAbsolutePath() + "/";
            final String LOG_FILENAME = "log_" + DATE_FILENAME + ".log";

            String filePath = LOG_PATH;
            if (processName != null && processName.length() > 0) {
                filePath += processName + "/";
            }

            if (mIsPanicLog) {
                filePath += "panic/";
                mLogFile = new File(filePath, "panic.log");
            } else {
                mLogFile = new File(filePath, LOG_FILENAME);
            }

            // A failed mkdirs is only reported. The open below then fails, which disables this
            // entry.
            if (!mLogFile.getParentFile().exists() && !mLogFile.getParentFile().mkdirs()) {
                if (L.mLogOutPutCallback != null) {
                    if (Log.ERROR >= mLogOutPutLevel)
                        L.mLogOutPutCallback.println(Log.ERROR, "LOG", "mkdirs fail! " + mLogFile.getParentFile());
                } else {
                    Log.e("LOG", "mkdirs fail! " + mLogFile.getParentFile());
                }
            }
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(mLogFile, true);
                mOutputStreamWriter = new OutputStreamWriter(fileOutputStream);
                // Continues the count from the existing size, so appending to an already large
                // file still triggers rotation.
                mWritedBytes = mLogFile.length();
                return mOutputStreamWriter;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            sLogFileNotFound = true;
            return null;
        }

        /**
         * The writer is cleared only after a successful close, which is what lets getLogFile()
         * open a new one.
         */
        public void destroy() {
            if (mOutputStreamWriter != null) {
                try {
                    mOutputStreamWriter.close();
                    mOutputStreamWriter = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns roughly the last 1048576 characters of panic.log, counted line by line; for a 3 MiB
     * file, about the first 2 MiB of lines are skipped. It creates the panic folder if missing,
     * and returns an empty string when the file doesn't exist or reading fails.
     */
    public static String readPanicLog() {
        File panicDir = new File(getLogDir(), "panic");
        if (!panicDir.exists()) {
            panicDir.mkdir();
        }
        File panicFile = new File(panicDir, "panic.log");
        StringBuilder buf = new StringBuilder(1048576);
        if (panicFile.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(panicFile));
                try {
                    String line;
                    long length = 0;
                    if (panicFile.length() > buf.capacity()) {
                        length = panicFile.length() - buf.capacity();
                    }
                    while ((line = reader.readLine()) != null) {
                        if (length > 0) {
                            length -= line.length() + 1;
                        } else {
                            // Stops before the buffer would grow past its initial capacity, so the
                            // result never exceeds it.
                            if (buf.length() + line.length() > buf.capacity()) {
                                break;
                            }
                            buf.append(line);
                            buf.append("\n");
                            if(buf.length() > 1024*1024*5-15*1024 ) {//5m - 15k
                                break;
                            }
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return buf.toString();
    }

    /**
     * Deletes panic.log and closes the panic writer. The next panic() finds the file gone and
     * starts a new one.
     */
    public static void deletePanicLog() {
        File panicDir = new File(getLogDir(), "panic");
        if (!panicDir.exists()) {
            panicDir.mkdir();
        }
        File panicFile = new File(panicDir, "panic.log");
        if (panicFile.exists()) {
            panicFile.delete();
        }
        if (mPanicLogEntry != null) {
            mPanicLogEntry.destroy();
        }
    }
}
