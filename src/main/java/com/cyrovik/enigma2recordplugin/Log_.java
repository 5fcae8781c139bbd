/*
 * Appends timestamped lines to two log files in the app's external cache directory, one for
 * general data and exceptions and one for database messages. Both kinds of entry go through write.
 * write deletes a file that exceeds about 3 MB before appending, so each log starts over rather
 * than growing without limit. data, dataDb and write catch every Throwable and only print it.
 */
package com.cyrovik.enigma2recordplugin;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log_ {

    private static final String TAG = "Log_";
    private static final String DATA_LOG_NAME = "datalog.log";
    private static final String DB_LOG_NAME = "db.log";

    /**
     * Size limit in bytes, checked before each append; a file just under it can still pass it by
     * one entry.
     */
    private static final long maxSize = 3000000l;

    /**
     * The TAG parameter shadows the class constant, so the caller's tag is what gets written.
     */
    public static void data(final String TAG, final String error, Context context) {
        try {
            File logfile = getDataLogfile(context);
            write(TAG, error, context, logfile);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void write(final String TAG, final String error, Context context, File logfile) {
        try {
            // start the log file anew once it grows too large
            if (logfile.length() > maxSize) {
                logfile.delete();
            }
            FileWriter datalogWriter = new FileWriter(logfile, true);
            try {
                // Line format is day-month-year, kk hours (1 to 24), minutes, seconds and
                // milliseconds, then three spaces, the tag, " -- " and the message; tag
                // "MarkManager" with "markProgram 42" gives "<time>   MarkManager -- markProgram
                // 42".
                datalogWriter.append(new SimpleDateFormat("dd-MM-yyyy kk:mm:ss:S").format(new Date()) + "   " + TAG + " -- " + error + "\n");
            } finally {
                // Closed in finally so the file handle is released even when append throws.
                datalogWriter.close();
            }
        } catch (final FileNotFoundException e) {
            Log.w(Log_.TAG, "Log_ act Exception:" + e.toString());
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void dataDb(final String error, Context context) {
        try {
            write("DATABASE", error, context, getDbLogfile(context));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void deleteDbLogFile(Context context) {
        getDbLogfile(context).delete();
    }

    public static File getDataLogfile(Context context) {
        return new File(context.getExternalCacheDir(), DATA_LOG_NAME);
    }

    public static File getDbLogfile(Context context) {
        return new File(context.getExternalCacheDir(), DB_LOG_NAME);
    }

    /**
     * Renders the full stack trace into a string and logs it as one entry under the tag
     * "EXCEPTION: ".
     */
    public static void dataThrowable(Throwable e, Context context) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        data("EXCEPTION: ", sw.toString(), context);
    }

    /**
     * Writes two entries: the message first, then the stack trace.
     */
    public static void dataThrowable(String text, Throwable e, Context context) {
        data("EXCEPTION", text, context);
        dataThrowable(e, context);
    }
}
