/*
 * Writes tagged log lines to logcat and, when file logging is on, appends them to a file from a
 * background thread. Nothing is emitted until setEnabled or configure turns the enabled flag on.
 * error and info then log with the prefixed tag and, if fileLogging is set, format a timestamped
 * line and hand it to enqueueLog. enqueueLog lazily starts one HandlerThread and Handler and posts
 * the line, and handleMessage calls writeLog on that thread, so file writes happen one at a time
 * in posting order. writeLog needs the activity held by IdCheckManager and the app's external
 * files directory, and keeps one file name for the life of the process.
 */
package cn.norrovia.idcheck.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import cn.norrovia.idcheck.IdCheckManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Logger {

    private static final String TAG_PREFIX = "ULIdCheck:";

    /**
     * Static and false by default, so all logging is off until setEnabled or configure is called.
     */
    private static boolean enabled;
    private static boolean fileLogging;

    /**
     * Chosen on the first file write and reused afterwards, so every line of the process goes to
     * one file.
     */
    private static String logFileName;

    private static final int WHAT_WRITE_LOG = 0;
    /**
     * Created lazily by enqueueLog and never stopped once started.
     */
    private static HandlerThread logThread;
    private static Handler logHandler;

    public static void error(String tag, String message) {
        if (!enabled) {
            return;
        }
        Log.e(TAG_PREFIX + tag, message);
        if (fileLogging) {
            enqueueLog(formatLine(tag, message, "E"));
        }
    }

    public static void info(String tag, String message) {
        if (!enabled) {
            return;
        }
        Log.i(TAG_PREFIX + tag, message);
        if (fileLogging) {
            enqueueLog(formatLine(tag, message, "I"));
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one thread and one handler.
     */
    private static synchronized void enqueueLog(String log) {
        if (logThread == null) {
            logThread = new HandlerThread("idCheck-log-thread");
            logThread.start();
        }

        if (logHandler == null) {
            logHandler = new Handler(logThread.getLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case WHAT_WRITE_LOG:
                            // The null default lets a message without a "log" entry be skipped
                            // instead of written.
                            String log = msg.getData().getString("log", null);
                            if (log != null) {
                                writeLog(log);
                            }
                            break;
                    }
                }
            };
        }

        // Message.obtain reuses a pooled message, and sendToTarget delivers it to logHandler's
        // looper thread.
        Message message = Message.obtain();
        message.setTarget(logHandler);
        message.what = WHAT_WRITE_LOG;
        Bundle bundle = new Bundle();
        bundle.putString("log", log);
        message.setData(bundle);
        message.sendToTarget();
    }

    /**
     * Produces "<yyyy-MM-dd HH:mm:ss:SSS>:I ULIdCheck:<tag>:<message>"; a new formatter is built
     * on each call because SimpleDateFormat is not thread-safe and logging may come from any
     * thread.
     */
    private static String formatLine(String tag, String message, String level) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        return String.format("%s:%s %s%s:%s", simpleDateFormat.format(Calendar.getInstance().getTime()),
                level, TAG_PREFIX, tag, message);
    }

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    /**
     * Sets both flags in one call; file logging still needs enabled to be true, because error and
     * info return early otherwise.
     */
    public static void configure(boolean enabled, boolean fileLogging) {
        setEnabled(enabled);
        Logger.fileLogging = fileLogging;
    }

    private static void writeLog(String log) {
        // Without an activity the line is dropped silently.
        Context activity = IdCheckManager.getInstance().getActivity();
        if (activity == null) {
            return;
        }
        File baseDir = activity.getExternalFilesDir("idcheck");
        // 外部存储不可用
        if (baseDir == null) {
            return;
        }
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        File logDir = new File(baseDir, "log");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        // Names look like log_yyyy_MM_dd_HH_mm_ss, without an extension, stamped with the time of
        // the first write.
        if (TextUtils.isEmpty(logFileName)) {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            logFileName = "log_" + fmt.format(Calendar.getInstance().getTime());
        }

        File file = new File(logDir, logFileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        FileOutputStream os = null;
        OutputStreamWriter writer = null;
        BufferedWriter bufferedWriter = null;
        try {
            // Opening in append mode keeps earlier lines, and writing a newline before each entry
            // puts every entry on its own line.
            os = new FileOutputStream(file, true);
            writer = new OutputStreamWriter(os);
            bufferedWriter = new BufferedWriter(writer);
            bufferedWriter.newLine();
            bufferedWriter.write(log);
            bufferedWriter.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
                if (writer != null) {
                    writer.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
