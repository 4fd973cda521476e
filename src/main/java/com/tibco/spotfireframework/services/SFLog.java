/*
 * Keeps one log file guarded by the instance lock. The public level methods funnel into log, which
 * splits off a trailing Throwable and formats the message, then into write, which always prints to
 * logcat and, while the volatile flag is set, appends a timestamped line through appendToFile. The
 * constructor applies the stored setting once, and enableLogging writes a fresh header on each
 * off-to-on switch. get reads the whole file under the same lock and can cut everything up to the
 * dashed line that closes the first header.
 */
package com.tibco.spotfireframework.services;

import android.util.Log;

import com.tibco.spotfireframework.SFApplication;
import com.tibco.spotfireframework.utils.SFExceptionHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Class is part of app services and is responsible for the app log. Every message goes to logcat;
 * while logging is enabled (setting "do_logging") it is also appended to the log file, which
 * starts with the header given by SFLogHeaderInterface. A header is also written at each start
 * and each time logging is switched on, so every session shows the app and device values.
 * No method throws: a log call must never break its caller.
 */
public class SFLog {

    private static final String TAG = SFLog.class.getName();

    private final File logFile;
    private final SFLogHeaderInterface headerInterface;
    /**
     * SimpleDateFormat keeps mutable state, so it is only used inside synchronized (this) in
     * write.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * Volatile because write reads it without taking the lock before deciding whether to append.
     */
    private volatile boolean loggingEnabled = false;

    /**
     * @param logFile         the file the log is kept in
     * @param headerInterface builds the header written at the top of the file
     */
    public SFLog(File logFile, SFLogHeaderInterface headerInterface) {
        this.logFile = logFile;
        this.headerInterface = headerInterface;
        // Nothing else applies the stored setting at start, so it is read here.
        enableLogging(storedLoggingSetting());
    }

    /**
     * Switches writing to the log file on or off (logcat always gets the messages).
     */
    public synchronized void enableLogging(boolean enabled) {
        // Only an off-to-on switch writes a header; the flag is set first because appendToFile
        // returns at once while logging is disabled, and calling with true again writes nothing.
        if (enabled && !loggingEnabled) {
            loggingEnabled = true;
            appendToFile(null);
        }
        // Turning logging off only clears the flag; the file and its content stay as they are.
        loggingEnabled = enabled;
    }

    public void info(String tag, String format, Object... args) {
        log(Log.INFO, tag, format, args);
    }

    public void warn(String tag, String format, Object... args) {
        log(Log.WARN, tag, format, args);
    }

    public void error(String tag, String format, Object... args) {
        log(Log.ERROR, tag, format, args);
    }

    /**
     * Form with the failing method's name: logs "methodName: message" and the exception. A
     * format with one String argument and a Throwable also lands here and is formatted.
     */
    public void error(String tag, String methodName, String message, Throwable throwable) {
        // Example: error(TAG, "failed %s", "x", e) arrives with methodName "failed %s", so it goes
        // to log with args {"x", e}, giving "failed x" plus the stack trace of e.
        if (methodName != null && methodName.contains("%")) {
            log(Log.ERROR, tag, methodName, new Object[]{message, throwable});
        } else {
            // A null methodName is printed as "null: message".
            write(Log.ERROR, tag, methodName + ": " + message, throwable);
        }
    }

    /**
     * Delivers the log content once to the callback, on the calling thread.
     *
     * @param includeHeader true for the whole file, which starts with the header (the header alone
     *                      when nothing was logged); false for the entries without the first header
     */
    public void get(boolean includeHeader, SFLogContentInterface contentInterface) {
        String content;
        // The read holds the lock so it never sees half of a concurrent append; the callback runs
        // after the lock is released.
        synchronized (this) {
            content = readFile();
        }
        if (includeHeader) {
            if (content.isEmpty()) {
                // The header built here is only handed to the callback and is not written to the
                // file.
                content = header();
            }
        } else {
            // headerEnd returns 0 when there is no dashed line, so a file without a header is
            // delivered whole.
            content = content.substring(headerEnd(content));
        }
        if (contentInterface != null) {
            contentInterface.onLogContent(content);
        }
    }

    // region - Private methods

    private boolean storedLoggingSetting() {
        // Any failure to reach the application or its settings means logging starts disabled;
        // Boolean.TRUE.equals also turns a null setting into false.
        try {
            SFApplication application = SFApplication.getSharedInstance();
            if (application != null && application.getSFSettings() != null) {
                return Boolean.TRUE.equals(application.getSFSettings().getBoolean("do_logging"));
            }
        } catch (RuntimeException ignored) {
        }
        return false;
    }

    /**
     * The message is a format only when arguments other than a trailing Throwable are given; the
     * format then gets all arguments. A trailing Throwable is logged with its stack trace. A
     * message that does not fit its arguments is logged as written, followed by the arguments.
     */
    private void log(int priority, String tag, String format, Object[] args) {
        try {
            Throwable throwable = null;
            int count = args == null ? 0 : args.length;
            // Example: info(tag, "a %s", "x", ex) has count 2; ex is taken as the throwable and
            // count drops to 1, so the message is still treated as a format.
            if (count > 0 && args[count - 1] instanceof Throwable) {
                throwable = (Throwable) args[--count];
            }
            // String.valueOf turns a null format into the text "null" instead of failing.
            String message = String.valueOf(format);
            if (count > 0) {
                try {
                    // The whole array is passed, Throwable included; String.format ignores
                    // arguments beyond those the format uses.
                    message = String.format(Locale.US, message, args);
                } catch (RuntimeException e) {
                    // Example: format "%d" with argument "x" throws
                    // IllegalFormatConversionException, so the line becomes "%d [x]", listing only
                    // the arguments before the trailing Throwable.
                    message = message + " " + describe(Arrays.copyOf(args, count));
                }
            }
            write(priority, tag, message, throwable);
        } catch (RuntimeException e) {
            Log.e(TAG, "log: failed to log a message", e);
        }
    }

    private static String describe(Object[] args) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) sb.append(", ");
            try {
                sb.append(args[i]);
            } catch (RuntimeException e) {
                // An argument whose toString throws is listed by its class name, so one bad
                // argument does not lose the whole message.
                sb.append(args[i].getClass().getName());
            }
        }
        return sb.append(']').toString();
    }

    private void write(int priority, String tag, String message, Throwable throwable) {
        try {
            // A null tag falls back to this class's name for both logcat and the file line.
            String tagText = tag == null ? TAG : tag;
            String text = String.valueOf(message);
            if (throwable != null) {
                // The stack trace is put on the lines after the message, so logcat and the file
                // show the same text.
                text = text + "\n" + new SFExceptionHelper().stackTraceToString(throwable);
            }
            Log.println(priority, tagText, text);

            if (loggingEnabled) {
                synchronized (this) {
                    // Only ERROR and WARN get their own letters; INFO and every other priority are
                    // written as I.
                    String level = priority == Log.ERROR ? "E" : priority == Log.WARN ? "W" : "I";
                    // Each line is timestamp, level letter, tag/text; a newline is added only when
                    // the text lacks one, as a text ending in a stack trace from printStackTrace
                    // already ends with a newline.
                    appendToFile(String.format(Locale.US, "%s %s/%s: %s%s", dateFormat.format(new Date()),
                            level, tagText, text, text.endsWith("\n") ? "" : "\n"));
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "write: failed to log a message", e);
        }
    }

    private String header() {
        try {
            return headerInterface == null ? "" : String.valueOf(headerInterface.onLogHeader());
        } catch (RuntimeException e) {
            Log.e(TAG, "header: failed to build the log header", e);
            return "";
        }
    }

    /**
     * Appends an entry to the log file, or a header when the entry is null; an empty or missing
     * file gets the header first. Callers hold the lock.
     */
    private void appendToFile(String entry) {
        // This early return is why enableLogging sets the flag before asking for the header.
        if (!loggingEnabled || logFile == null) {
            return;
        }
        try {
            String text = entry;
            // If the file was deleted or emptied while logging was on, the next entry is written
            // after a fresh header, so the file always opens with one.
            if (entry == null || !logFile.exists() || logFile.length() == 0) {
                text = header() + (entry == null ? "" : entry);
            }
            writeFile(text);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "appendToFile: failed to write to log file", e);
        }
    }

    private void writeFile(String text) throws IOException {
        File parent = logFile.getParentFile();
        // Creates missing parent directories so the first write into a new directory can open the
        // file; a directory that still cannot be made surfaces as an IOException from
        // FileOutputStream, which appendToFile catches.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Opened in append mode each time, so earlier sessions stay in the file.
        Writer writer = new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8");
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
    }

    private String readFile() {
        if (logFile == null || !logFile.exists()) {
            return "";
        }
        try {
            InputStream stream = new FileInputStream(logFile);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int length;
                // read returns -1 at the end of the file, which ends the loop.
                while ((length = stream.read(buffer)) > 0) {
                    bytes.write(buffer, 0, length);
                }
                // Decoded as UTF-8 to match the writer in writeFile.
                return bytes.toString("UTF-8");
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "readFile: failed to read log file", e);
            return "";
        }
    }

    /**
     * @return the index just after the first header's closing line of dashes, or 0 if none.
     */
    private static int headerEnd(String content) {
        int lineStart = 0;
        while (lineStart < content.length()) {
            int lineEnd = content.indexOf('\n', lineStart);
            if (lineEnd < 0) lineEnd = content.length();
            String line = content.substring(lineStart, lineEnd).trim();
            // A line counts as the header's end only when it has at least three characters and,
            // after trimming, nothing but dashes.
            if (line.length() >= 3 && line.replace("-", "").isEmpty()) {
                // Math.min keeps the index in range when the dashed line is the last one and has
                // no newline.
                return Math.min(lineEnd + 1, content.length());
            }
            lineStart = lineEnd + 1;
        }
        return 0;
    }

    // endregion
}
