package in.zalrelin.android.commons.log;

import android.util.Log;

/**
 * Logs through android.util.Log under the base tag joined with each call's tag. The objects of a
 * call are joined by spaces; a Throwable is written with its stack trace.
 */
public final class Logger {

    private static String sBaseTag = "";

    private Logger() {
    }

    public static void setBaseTag(String baseTag) {
        sBaseTag = baseTag;
    }

    public static void d(String tag, Object... objects) {
        log(Log.DEBUG, tag, objects);
    }

    public static void w(String tag, Object... objects) {
        log(Log.WARN, tag, objects);
    }

    public static void e(String tag, Object... objects) {
        log(Log.ERROR, tag, objects);
    }

    private static void log(int priority, String tag, Object... objects) {
        StringBuilder message = new StringBuilder();
        for (Object object : objects) {
            if (message.length() > 0) message.append(' ');
            message.append(object instanceof Throwable ? Log.getStackTraceString((Throwable) object) : String.valueOf(object));
        }
        Log.println(priority, sBaseTag + "/" + tag, message.toString());
    }
}
