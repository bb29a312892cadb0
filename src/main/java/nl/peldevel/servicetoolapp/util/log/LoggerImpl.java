/*
 * Forwards logger calls to Android's Log: error calls go to Log.e, and info calls go to Log.i or
 * to Log.println at a priority taken from the message prefix.
 */
package nl.peldevel.servicetoolapp.util.log;

import android.util.Log;

public class LoggerImpl implements nl.peldevel.servicetoolapp.util.log.Logger {

    @Override
    public void errorLog(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void errorLog(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    @Override
    public void infoLog(String tag, String message) {
        // The priority comes from a fixed prefix, so "? [W] low battery" is printed as WARN, while
        // a message with no known prefix stays INFO; message must not be null.
        int priority = Log.INFO;
        if (message.startsWith("? [V]")) {
            priority = Log.VERBOSE;
        } else if (message.startsWith("? [D]")) {
            priority = Log.DEBUG;
        } else if (message.startsWith("? [I]")) {
            priority = Log.INFO;
        } else if (message.startsWith("? [W]")) {
            priority = Log.WARN;
        } else if (message.startsWith("? [E]")) {
            priority = Log.ERROR;
        } else if (message.startsWith("? [A]")) {
            priority = Log.ASSERT;
        }

        // The message is printed unchanged, prefix included.
        Log.println(priority, tag, message);
    }

    @Override
    public void infoLog(String tag, String message, Throwable throwable) {
        // This overload ignores any prefix and always logs at INFO.
        Log.i(tag, message, throwable);
    }
}
