/*
 * Sends each tagged log call both to Android logcat and to an SLF4J logger, and after init also
 * writes those messages to rolling files under the app's external cache directory. init builds a
 * Logback rolling appender and encoder, then renewAppender puts it on the root logger, replacing
 * any appender of the same name and setting the root level from the stored integer level.
 * changeMinLogLevel later adjusts only the root level. getLogFilePaths lists files in the
 * directory path that init sets, so init must run first.
 */
package eu.melvetra.android.logging_lib;

import android.content.Context;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log {

    private static final Logger logger = LoggerFactory.getLogger(Log.class);

    public static final String APPENDER_NAME = "FileLoggerAppender";

    /**
     * Integer levels taken by init and changeMinLogLevel; levelFromInt maps them to Logback
     * levels.
     */
    public static final int LOG_LEVEL_DEBUG = 0, LOG_LEVEL_INFO = 1, LOG_LEVEL_WARNING = 2, LOG_LEVEL_ERROR = 3, LOG_LEVEL_ALL = 4;

    private static String logsDirectory = "";
    private static int currentLogLevel = LOG_LEVEL_INFO;

    private static final String TAG = "AppLogger";
    /**
     * Sets up logging to rolling files in the app's external cache directory.
     *
     * @param context  Context of the Android app
     * @param logLevel one of LOG_LEVEL_ALL|DEBUG, LOG_LEVEL_INFO, LOG_LEVEL_WARNING, LOG_LEVEL_ERROR
     */
    public static void init(Context context, int logLevel) {
        currentLogLevel = logLevel;
        // Files go in a logs subfolder, and renewAppender and getLogFiles reuse this same path.
        logsDirectory = context.getExternalCacheDir() + "/logs";
        String appID = context.getPackageName();

        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

        // set up rolling file appender
        RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<ILoggingEvent>();
        rollingFileAppender.setContext(lc);
        rollingFileAppender.setName(APPENDER_NAME);
        rollingFileAppender.setFile(logsDirectory + "/" + appID + "-latest.log");

        SizeAndTimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new SizeAndTimeBasedRollingPolicy<>();
        rollingPolicy.setContext(lc);
        // Rolled files are named by day plus an index, so a day that passes 1 MB yields .0.log,
        // .1.log and so on; five days are kept and all archives together are capped at 5 MB.
        rollingPolicy.setFileNamePattern(logsDirectory + "/" + appID + "-%d{yyyy-MM-dd}.%i.log");
        rollingPolicy.setMaxFileSize(FileSize.valueOf("1mb"));
        rollingPolicy.setTotalSizeCap(FileSize.valueOf("5mb"));
        rollingPolicy.setMaxHistory(5);
        // The policy needs its parent appender to know the active file before it starts.
        rollingPolicy.setParent(rollingFileAppender);
        rollingPolicy.start();
        rollingFileAppender.setRollingPolicy(rollingPolicy);
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(lc);
        encoder.setCharset(StandardCharsets.UTF_8);
        // Timestamps are printed in UTC with a literal Z; the tag reaches the message because the
        // log methods pass it as the first argument.
        encoder.setPattern("%d{yyyy-MM-dd'T'HH:mm:ss.SSS'Z',UTC} [%level{lowerCase=true}] %msg%n");
        encoder.start();
        rollingFileAppender.setEncoder(encoder);
        rollingFileAppender.start();

        renewAppender(rollingFileAppender);
        logger.info("AppLogger initialized with level " +logLevel);
    }

    private static void renewAppender(Appender<ILoggingEvent> rollingFileAppender) {
        ch.qos.logback.classic.Logger logbackLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
        logbackLogger.setLevel(levelFromInt(currentLogLevel));

        // Stopping and detaching the old appender by name means a second init replaces the file
        // output instead of writing every line twice.
        Appender<ILoggingEvent> existingRollingFileAppender = logbackLogger.getAppender(APPENDER_NAME);
        if(existingRollingFileAppender != null) {
            existingRollingFileAppender.stop();
            logbackLogger.detachAppender(APPENDER_NAME);
        }

        // mkdirs also creates missing parent folders; its result is only logged.
        File directory = new File(logsDirectory);
        if(!directory.exists()) {
            boolean created = directory.mkdirs();
            android.util.Log.d(TAG, "Logs directory created: " + created);
        }

        logbackLogger.addAppender(rollingFileAppender);
    }

    private static Level levelFromInt(int intLevel) {
        Level level;
        // Example: 2 gives WARN, while 0 and 4 both give ALL, so trace output from v also reaches
        // the file; an unknown number such as 9 falls back to INFO.
        switch(intLevel) {
            case LOG_LEVEL_ALL:
            case LOG_LEVEL_DEBUG:
                level = Level.ALL;
                break;
            case LOG_LEVEL_INFO:
                level = Level.INFO;
                break;
            case LOG_LEVEL_WARNING:
                level = Level.WARN;
                break;
            case LOG_LEVEL_ERROR:
                level = Level.ERROR;
                break;
            default:
                level = Level.INFO;
        }
        return level;
    }

    public static void changeMinLogLevel(int logLevel) {
        ch.qos.logback.classic.Logger logbackLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
        // Only the root level changes; the appender and its files stay as they are.
        logbackLogger.setLevel(levelFromInt(logLevel));
        currentLogLevel = logLevel;
    }

    /**
     * Each helper logs to SLF4J first, filtered by the root level, then calls logcat
     * unconditionally and returns its result.
     */
    public static int d(String tag, String msg) {
        logger.debug("{} {}", tag, msg);
        return android.util.Log.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        logger.info("{} {}", tag, msg);
        return android.util.Log.i(tag, msg);
    }

    public static int w(String tag, String msg) {
        logger.warn("{} {}", tag, msg);
        return android.util.Log.w(tag, msg);
    }

    public static int e(String tag, String msg) {
        logger.error("{} {}", tag, msg);
        return android.util.Log.e(tag, msg);
    }

    public static int v(String tag, String msg) {
        logger.trace("{} {}", tag, msg);
        return android.util.Log.v(tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        // SLF4J treats the trailing Throwable, left over after both placeholders, as the
        // exception, so its stack trace is written after the message.
        logger.debug("{} {}", tag, msg, tr);
        return android.util.Log.d(tag, msg, tr);
    }

    public static int i(String tag, String msg, Throwable tr) {
        logger.info("{} {}", tag, msg, tr);
        return android.util.Log.i(tag, msg, tr);
    }

    public static int w(String tag, String msg, Throwable tr) {
        logger.warn("{} {}", tag, msg, tr);
        return android.util.Log.w(tag, msg, tr);
    }

    public static int e(String tag, String msg, Throwable tr) {
        logger.error("{} {}", tag, msg, tr);
        return android.util.Log.e(tag, msg, tr);
    }

    public static int v(String tag, String msg, Throwable tr) {
        logger.trace("{} {}", tag, msg, tr);
        return android.util.Log.v(tag, msg, tr);
    }

    public static ArrayList<String> getLogFilePaths() {
        try {
            ArrayList<String> logFilePaths = new ArrayList<>();
            // If the logs directory is missing or unreadable, listFiles returns null and the loop
            // throws, so the catch returns null rather than an empty list.
            File[] logFilesList = getLogFiles();
            for(File logFile : logFilesList) {
                logFilePaths.add(logFile.getAbsolutePath());
            }
            return logFilePaths;
        } catch(Exception e) {
            Log.e(TAG, "failed to get log files", e);
            return null;
        }
    }

    private static File[] getLogFiles() {
        File logDirectoryFile = new File(logsDirectory);
        return logDirectoryFile.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The suffix matches the current -latest.log file and every rolled archive.
                return name.endsWith(".log");
            }
        });
    }

}
