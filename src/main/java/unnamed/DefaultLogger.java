package unnamed;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The Logger LogHolder starts with: every level goes to android.util.Log. dLog logs at debug
 * level; its form with a file also appends the line to that file.
 */
public class DefaultLogger implements Logger {

    public DefaultLogger() {
    }

    @Override
    public int v(String tag, String msg) {
        return Log.v(tag, msg);
    }

    @Override
    public int d(String tag, String msg) {
        return Log.d(tag, msg);
    }

    @Override
    public int i(String tag, String msg) {
        return Log.i(tag, msg);
    }

    @Override
    public int w(String tag, String msg) {
        return Log.w(tag, msg);
    }

    @Override
    public int e(String tag, String msg) {
        return Log.e(tag, msg);
    }

    @Override
    public int v(String tag, String msg, Throwable e) {
        return Log.v(tag, msg, e);
    }

    @Override
    public int d(String tag, String msg, Throwable e) {
        return Log.d(tag, msg, e);
    }

    @Override
    public int i(String tag, String msg, Throwable e) {
        return Log.i(tag, msg, e);
    }

    @Override
    public int w(String tag, String msg, Throwable e) {
        return Log.w(tag, msg, e);
    }

    @Override
    public int e(String tag, String msg, Throwable e) {
        return Log.e(tag, msg, e);
    }

    @Override
    public int dLog(String tag, String msg) {
        return Log.d(tag, msg);
    }

    /**
     * The line written to the file is "time tag: msg". A file that cannot be written is only
     * reported in the log.
     */
    @Override
    public int dLog(String tag, String msg, String file) {
        int res = Log.d(tag, msg);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        FileWriter writer = null;
        try {
            writer = new FileWriter(file, true);
            writer.write(time + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.e(tag, "can not write log file " + file, e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e(tag, "can not close log file " + file, e);
                }
            }
        }
        return res;
    }
}
