package nl.peldevel.servicetoolapp.util.log;

/**
 * Writes error and info lines to the log.
 */
public interface Logger {
    void errorLog(String tag, String message);

    void errorLog(String tag, String message, Throwable throwable);

    void infoLog(String tag, String message);

    void infoLog(String tag, String message, Throwable throwable);
}
