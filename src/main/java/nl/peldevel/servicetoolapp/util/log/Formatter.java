package nl.peldevel.servicetoolapp.util.log;

/**
 * Interface for log formatters.
 */
public interface Formatter {

    /**
     * Formats specified log entry.
     * @param priority The log priority level.
     * @param tag The log tag.
     * @param message The message to format.
     * @return The formatted message.
     */
    String format(int priority, String tag, String message);
}
