package nl.peldevel.servicetoolapp.util.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Timber tree that writes every log entry, formatted by its Formatter, to a file. When the file
 * passes the size limit it is rotated: name becomes name.1, name.1 becomes name.2 and so on, and
 * the oldest file beyond the file limit is dropped.
 */
public class FileLoggingTree extends Timber.Tree {

    private final File m_dir;
    private final String m_fileName;
    private final int m_sizeLimit;
    private final int m_fileLimit;
    private final Formatter m_formatter;

    private Writer m_writer;
    private long m_size;

    private FileLoggingTree(Builder builder) {
        m_dir = new File(builder.m_dirName);
        m_fileName = builder.m_fileName;
        m_sizeLimit = builder.m_sizeLimit;
        m_fileLimit = Math.max(1, builder.m_fileLimit);
        m_formatter = builder.m_formatter;
    }

    @Override
    protected synchronized void log(int priority, String tag, String message, Throwable t) {
        String entry = m_formatter.format(priority, tag, message);
        try {
            if (m_writer == null) {
                File file = new File(m_dir, m_fileName);
                m_size = file.length();
                m_writer = new BufferedWriter(new FileWriter(file, true));
            }
            m_writer.write(entry);
            m_size += entry.length();
            if (m_size > m_sizeLimit) {
                rotate();
            }
        } catch (IOException e) {
            // Nowhere left to report a failing log file; the entry is lost.
            closeWriter();
        }
    }

    private void rotate() throws IOException {
        m_writer.close();
        m_writer = null;
        File oldest = fileAt(m_fileLimit - 1);
        if (oldest.exists() && !oldest.delete()) {
            throw new IOException("Unable to delete " + oldest);
        }
        for (int i = m_fileLimit - 2; i >= 0; i--) {
            File file = fileAt(i);
            if (file.exists() && !file.renameTo(fileAt(i + 1))) {
                throw new IOException("Unable to rotate " + file);
            }
        }
    }

    private File fileAt(int index) {
        return new File(m_dir, index == 0 ? m_fileName : m_fileName + "." + index);
    }

    private void closeWriter() {
        if (m_writer != null) {
            try {
                m_writer.close();
            } catch (IOException ignored) {
                // The file handle is released even when the final flush fails.
            }
        }
        m_writer = null;
    }

    /**
     * Writes the buffered entries to disk.
     */
    public synchronized void flush() {
        if (m_writer != null) {
            try {
                m_writer.flush();
            } catch (IOException e) {
                closeWriter();
            }
        }
    }

    /**
     * The log files that exist, newest first.
     */
    public synchronized File[] getFiles() {
        List<File> files = new ArrayList<>();
        for (int i = 0; i < m_fileLimit; i++) {
            if (fileAt(i).exists()) {
                files.add(fileAt(i));
            }
        }
        return files.toArray(new File[0]);
    }

    public static class Builder {
        private String m_fileName = "log";
        private String m_dirName;
        private int m_sizeLimit = Integer.MAX_VALUE;
        private int m_fileLimit = 1;
        private Formatter m_formatter;

        public Builder withFileName(String fileName) {
            m_fileName = fileName;
            return this;
        }

        public Builder withDirName(String dirName) {
            m_dirName = dirName;
            return this;
        }

        public Builder withSizeLimit(int sizeLimit) {
            m_sizeLimit = sizeLimit;
            return this;
        }

        public Builder withFileLimit(int fileLimit) {
            m_fileLimit = fileLimit;
            return this;
        }

        public Builder withFormatter(Formatter formatter) {
            m_formatter = formatter;
            return this;
        }

        public FileLoggingTree build() {
            return new FileLoggingTree(this);
        }
    }
}
