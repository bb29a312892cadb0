package nl.peldevel.servicetoolapp.util.log;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import nl.peldevel.servicetoolapp.util.file.FileUtil;

import timber.log.Timber;

/**
 * Manager class for the {@link FileLoggingTree}
 */
public class LogManager {

    /**
     * Creates a new file logging tree.
     * @param path The path (including name) of the directory in which to store the logs.
     * @param name The base name of the log files.
     * @return The file logging tree.
     * @throws IOException When a error occurs while creating the log directory.
     */
    public static FileLoggingTree createFileLoggingTree(String path, String name) throws IOException {
        // Create the directory to store the log files in.
        File logPath = new File(path);

        // Any existing log directory is deleted first, so each call discards the log files left
        // from the previous run.
        if (logPath.exists())
            FileUtil.deleteRecursive(logPath);

        // mkdir creates only the last path segment, so the parent directory must already exist or
        // this throws.
        if (!logPath.mkdir())
            throw new IOException("Unable to create directory to write log file to");

        // Create the file logging tree.
        return new FileLoggingTree.Builder()
                .withFileName(name)
                .withDirName(logPath.getAbsolutePath())
                .withSizeLimit(50 * 1024 * 1024)
                .withFileLimit(1)
                .withFormatter(new MyFormatter())
                .build();
    }

    /**
     * Copy the logfiles to a different directory.
     * @param targetDir Directory to copy the files to.
     * @throws IOException when a error occurs while writing to the directory.
     */
    public static void copy(File targetDir) throws IOException{

        // Copying is skipped with an error log when no FileLoggingTree is planted, so the target
        // directory may end up empty without an exception.
        FileLoggingTree tree = getFileLoggingTree();
        if (tree != null) {
            tree.flush();  // Make sure that all log entries are written to disk.

            File[] files = tree.getFiles();
            for (File file : files) {
                // Destination files keep the source file names, so targetDir receives the same
                // names as the log directory.
                File destFile = new File(targetDir, file.getName());
                FileUtil.copy(file, destFile);
            }
        } else {
            Timber.e("FileLoggerTree was not running!");
        }
    }

    /**
     * Returns the file logging tree, if active.
     * @return When active, the file logging tree. Otherwise, null.
     */
    private static FileLoggingTree getFileLoggingTree() {
        // Returns the first planted FileLoggingTree; any later ones in the forest are ignored.
        for (Timber.Tree t : Timber.forest()) {
            if (t instanceof FileLoggingTree)
                return (FileLoggingTree)t;
        }
        return null;
    }

    /**
     * Implements the {@link Formatter} interface.
     */
    private static class MyFormatter implements Formatter {

        /**
         * Keys are android.util.Log priority constants; any other priority maps to null and is
         * printed as "null" in the prefix.
         */
        private final static HashMap<Integer, String> prioPrefixes = new HashMap<>();

        static {
            prioPrefixes.put(Log.VERBOSE, "V/");
            prioPrefixes.put(Log.DEBUG, "D/");
            prioPrefixes.put(Log.INFO, "I/");
            prioPrefixes.put(Log.WARN, "W/");
            prioPrefixes.put(Log.ERROR, "E/");
            prioPrefixes.put(Log.ASSERT, "WTF/");
        }

        @Override
        public String format(int priority, String tag, String message) {
            // A new SimpleDateFormat is built on every call because the class is not thread-safe
            // and format may run on several threads. Locale.ENGLISH fixes the digits regardless of
            // device locale.
            String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH)
                    .format(new Date());

            // Gives "<timestamp> D/Tag(12): text" plus a newline for thread id 12. Trimming drops
            // the message's own trailing newline, so each entry ends with exactly one. A null
            // message throws.
            return String.format("%s %s%s(%d): %s\n",
                    dateStr, prioPrefixes.get(priority),
                    tag, Thread.currentThread().getId(), message.trim());
        }
    }
}
