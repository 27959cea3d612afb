/*
 * Every log call goes through log(), which adds any stack trace, prints to logcat and hands the
 * text to writeToFile. writeToFile adds a timestamped line only when file logging is on and
 * setContext has been called; setStore, if called, sets the file name. Before each append, a file
 * over the limit is rewritten with only its last half. writeToFile and getLogs are synchronized on
 * the class, so a trim and a read never overlap.
 */
package com.renmelia.utils;

import android.content.Context;
import android.util.Log;

import com.renmelia.persistance.BasePreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to logcat and, when enabled, appends each line to a log file in the app's files folder.
 * The file is named after the preferences store and is cut back to its newer half once it passes
 * 1 MB. Verbose lines are dropped unless verbose logging is on.
 */
public final class FileLogger {

    private static final String TAG = FileLogger.class.getSimpleName();

    /**
     * That is 1,048,576 bytes; a trim keeps the last 524,288.
     */
    private static final int MAX_FILE_BYTES = 1024 * 1024;

    /**
     * Logcat cuts longer lines.
     */
    private static final int LOGCAT_CHUNK = 4000;

    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized writeToFile.
     */
    private static final SimpleDateFormat TIME_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * These are volatile so a switch made on one thread is seen by threads that log without taking
     * the lock.
     */
    private static volatile boolean enabled;
    private static volatile boolean verbose;
    private static Context context;
    private static BasePreferences store;

    private FileLogger() {
    }

    public static void setEnabled(boolean enabled) {
        FileLogger.enabled = enabled;
    }

    public static void setVerbose(boolean verbose) {
        FileLogger.verbose = verbose;
    }

    public static void setContext(Context context) {
        // Keeps the application context rather than the caller's, so an activity passed in is not
        // held.
        FileLogger.context = context.getApplicationContext();
    }

    public static void setStore(BasePreferences store) {
        FileLogger.store = store;
    }

    public static void logVerbose(String tag, String message) {
        // When verbose is off, the line skips both logcat and the file.
        if (verbose) {
            log(Log.VERBOSE, tag, message, null);
        }
    }

    public static void logDebug(String tag, String message) {
        log(Log.DEBUG, tag, message, null);
    }

    public static void logDebugException(String tag, String message, Throwable t) {
        log(Log.DEBUG, tag, message, t);
    }

    public static void logInfo(String tag, String message) {
        log(Log.INFO, tag, message, null);
    }

    public static void logWarn(String tag, String message) {
        log(Log.WARN, tag, message, null);
    }

    public static void logWarnException(String tag, String message, Throwable t) {
        log(Log.WARN, tag, message, t);
    }

    public static void logError(String tag, String message) {
        log(Log.ERROR, tag, message, null);
    }

    public static void logErrorException(String tag, String message, Throwable t) {
        log(Log.ERROR, tag, message, t);
    }

    /**
     * Logs a text of any length at debug level, in pieces logcat accepts.
     */
    public static void logLong(String message) {
        // A null message becomes the text "null".
        String text = String.valueOf(message);
        // For a 9,000-character text, the pieces are 0–4000, 4000–8000 and 8000–9000.
        for (int i = 0; i < text.length(); i += LOGCAT_CHUNK) {
            Log.d(TAG, text.substring(i, Math.min(text.length(), i + LOGCAT_CHUNK)));
        }
        // The file gets the whole text as one entry, not the pieces.
        writeToFile(Log.DEBUG, TAG, text);
    }

    public static String stackTraceToString(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The last maxChars characters of the log file, or an empty string when nothing was written.
     */
    public static synchronized String getLogs(int maxChars) {
        File file = getLogFile();
        if (file == null || !file.exists()) {
            return "";
        }
        try {
            // Reads maxChars bytes from the end of the file. Multi-byte UTF-8 characters can make
            // the text shorter than maxChars.
            String text = new String(readTail(file, maxChars), StandardCharsets.UTF_8);
            return text.length() > maxChars ? text.substring(text.length() - maxChars) : text;
        } catch (IOException e) {
            Log.w(TAG, "Could not read the log file", e);
            // A read failure looks to the caller the same as a missing file.
            return "";
        }
    }

    /**
     * The file the lines go to, null before setContext.
     */
    static File getLogFile() {
        // Reads the field once, so the null check and the use see the same context.
        Context ctx = context;
        if (ctx == null) {
            return null;
        }
        // Without a store, the file is app.log.
        String name = store != null ? store.getStoreName() : "app";
        return new File(ctx.getFilesDir(), name + ".log");
    }

    private static void log(int priority, String tag, String message, Throwable t) {
        String text = String.valueOf(message);
        if (t != null) {
            // The stack trace follows the message on new lines.
            text += '\n' + stackTraceToString(t);
        }
        // Logcat gets the line whether or not file logging is on.
        Log.println(priority, tag, text);
        writeToFile(priority, tag, text);
    }

    private static synchronized void writeToFile(int priority, String tag, String text) {
        File file = enabled ? getLogFile() : null;
        if (file == null) {
            return;
        }
        // The level letter is the priority minus VERBOSE: WARN (5) minus VERBOSE (2) is 3, which
        // gives 'W'.
        String line = TIME_FORMAT.format(new Date()) + " " + "VDIWE".charAt(priority - Log.VERBOSE)
                + "/" + tag + ": " + text + "\n";
        try {
            // Trims before appending, so the file rarely stays much above the limit.
            if (file.length() > MAX_FILE_BYTES) {
                byte[] tail = readTail(file, MAX_FILE_BYTES / 2);
                // false truncates the file, so only the kept tail remains.
                FileOutputStream out = new FileOutputStream(file, false);
                try {
                    out.write(tail);
                } finally {
                    out.close();
                }
            }
            FileOutputStream out = new FileOutputStream(file, true);
            try {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // The failure goes only to logcat, not through log(), which would call writeToFile
            // again.
            Log.w(TAG, "Could not write the log file", e);
        }
    }

    private static byte[] readTail(File file, int maxBytes) throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            // For a 1,500,000-byte file and 524,288 maxBytes, reading starts at 975,712. A smaller
            // file is read from 0.
            long start = Math.max(0, in.length() - maxBytes);
            // The cast fits because the length is at most maxBytes.
            byte[] bytes = new byte[(int) (in.length() - start)];
            in.seek(start);
            in.readFully(bytes);
            return bytes;
        } finally {
            in.close();
        }
    }
}
