/*
 * Sends each log line to logcat and appends it as a CSV row to one file, whose writer is held in
 * static fields across calls. Every call first checks the remote config's logging flag and whether
 * a test class is on the classpath, and returns without output if either says so. The first file
 * write builds a name from the current minute, the install ref and the device model, then opens
 * that file in append mode and keeps the writer. close() releases the writer and stream, so the
 * next write opens a fresh file. Both the five-argument log and close are synchronized on the
 * class, so a write and a close never overlap.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import au.com.melmeren.model.RemoteConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes session log lines to logcat and to a CSV file under the app's external files directory.
 */
abstract class SessionLog {
    private static OutputStreamWriter logWriter;
    private static FileOutputStream logStream;

    private static String formatTimestamp(long timestamp){
        // A new formatter is built on every call, so no SimpleDateFormat state is shared. Z writes
        // the default zone's offset as a sign and four digits.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);

        Date date = new Date(timestamp);
        return sdf.format(date).trim();
    }

    public static boolean isTestRunning(){
        boolean isTestRunning = false;
        try {
            // If this test class is on the classpath, all logging is suppressed.
            Class.forName("au.com.melmeren.point.net.engine.EvaluationEngineCheckInFencesTest");
            // This line runs only when the lookup succeeds. A missing class throws, and the method
            // returns false.
            isTestRunning = true;
        } catch (ClassNotFoundException ignored) {
        }
        return isTestRunning;
    }

    /**
     * Stamps the line with the current wall-clock time and delegates. The overload takes the lock.
     */
    public static void log(String line, Context context, boolean logToConsole, boolean logToFile) {
        log(line, System.currentTimeMillis(), context, logToConsole, logToFile);
    }

    /**
     * Synchronised so lines from several threads do not interleave in the shared writer.
     */
    public static synchronized void log(String line, long timestamp, Context context, boolean logToConsole, boolean logToFile) {

        // The config is fetched on every call and is not cached here.
        RemoteConfig remoteConfig = SdkConfig.getInstance(context).getRemoteConfig();

        // Each call reads the remote config and logs nothing when application logging is off.
        if(!remoteConfig.getApplicationLoggingEnabled()) return;

        if(isTestRunning())return;

        // The raw line goes to logcat under the tag SessionLog, before any CSV formatting.
        Log.i("SessionLog", line);

        if (logToFile) {

            // The row uses the caller's timestamp. The file name uses the time at which the file
            // is opened.
            String eventTime = formatTimestamp(timestamp);
            
            // CSV row: formatted time, raw milliseconds, then the message with exactly one
            // trailing newline.
            line = eventTime + "," + timestamp + "," + ((line.endsWith("\n")) ? line : line + "\n");

            //check if directoy exists, otherwise create it
            File logdir = new File(context.getExternalFilesDir(null) + "/" + "bluelogs");
            // The directory sits under the app-specific external files directory. It is created on
            // the first write, and later calls find it already there.
            if (!logdir.exists()) {
                logdir.mkdir();
            }
            //write the log file
            String filename = buildLogFileName(context);
            // Any exception from creating, opening or writing the file is swallowed, so logging
            // never throws to the caller.
            try {
                //Lazy initialization
                if (logWriter == null) {
                    //create file in log dir
                    File file = new File(logdir, filename);
                    if(!file.exists()){
                        file.createNewFile();
                    }

                    // Append mode keeps earlier rows when a file of the same name exists. That
                    // happens when close() and the next write fall within the same minute, because
                    // the name then repeats.
                    logStream = new FileOutputStream(file, true);
                    logWriter = new OutputStreamWriter(logStream);
                }

                if (logWriter != null) {
                    // Flushed on every line so a process kill loses at most the current line.
                    logWriter.append(line);
                    logWriter.flush();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Closing the writer also closes the stream it wraps. The stream field is still nulled so that
     * the next write reopens both.
     */
    public static synchronized void close() {
        try {
            if (logWriter != null) {
                logWriter.close();
                // Nulling the fields lets the next log call open a new file with a new timestamped
                // name.
                logWriter = null;
            }
            if (logStream != null) {
                logStream.close();
                logStream = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on every file write, but its result is used only when no writer is open yet.
     */
    private static String buildLogFileName(Context context) {
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'_'HHmm", Locale.ENGLISH);

        String datePart = dateFormat.format(new Date());
        // Spaces are removed from the model name so that the file name contains no blanks.
        String deviceName = Build.MODEL;
        deviceName = deviceName.replace(" ", "");
        String installId = ServiceManager.getInstance(context).getInstallRef();
        String suffix = "SDKLog.csv";

        // For example "20240101_1230_<installRef>_Pixel7_SDKLog.csv", with spaces removed from the
        // model name.
        return datePart + "_" + installId + "_" + deviceName + "_" + suffix;
    }
}
