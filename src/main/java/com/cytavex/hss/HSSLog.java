package com.cytavex.hss;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * Logging of the HSS SDK. Lines go to logcat and into an in-memory journal of the latest lines,
 * which {@link #dump(String)} copies to a file (the player's log copy on errors).
 */
public final class HSSLog
{
    private static final int JOURNAL_LINES = 2000;
    private static final ArrayDeque<String> journal = new ArrayDeque<String>();

    private HSSLog()
    {
    }

    public static void debug(String tag, String msg)
    {
        Log.d(tag, String.valueOf(msg));
        record("D", tag, msg);
    }

    public static void info(String tag, String msg)
    {
        Log.i(tag, String.valueOf(msg));
        record("I", tag, msg);
    }

    public static void warn(String tag, String msg)
    {
        Log.w(tag, String.valueOf(msg));
        record("W", tag, msg);
    }

    public static void error(String tag, String msg)
    {
        Log.e(tag, String.valueOf(msg));
        record("E", tag, msg);
    }

    private static void record(String level, String tag, String msg)
    {
        String line = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + level + "/" + tag + ": " + msg;
        synchronized (journal)
        {
            if (journal.size() >= JOURNAL_LINES)
            {
                journal.removeFirst();
            }
            journal.addLast(line);
        }
    }

    /**
     * Writes the journal to the given file, replacing it.
     *
     * @return false when the file cannot be written
     */
    public static boolean dump(String path)
    {
        StringBuilder text = new StringBuilder();
        synchronized (journal)
        {
            for (String line : journal)
            {
                text.append(line).append('\n');
            }
        }
        OutputStream out = null;
        try
        {
            out = new FileOutputStream(new File(path));
            out.write(text.toString().getBytes("UTF-8"));
            return true;
        }
        catch (Exception e)
        {
            Log.w("HSSLog", "could not write logs to " + path + ": " + e.getMessage());
            return false;
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }
}
