package nl.peldevel.servicetoolapp.util.caching;

/**
 * Cache files in a local file.
 */
public interface CacheFileManager {

    /**
     * Write a new cache file.
     * <p>
     * The file will be created if it's not already exists. An existing cache file will be overwritten
     * if present.
     *
     * @param fileName the name of the file.
     * @param data     the data to write.
     */
    public void writeFileToCache(String fileName, byte[] data);

    /**
     * Get file from cache.
     *
     * @param fileName the name of the fie.
     * @return the stored file otherwise an empty array.
     */
    public byte[] getFileFromCache(String fileName);

    /**
     * Removes every file stored through this manager. Later reads then return an empty array until
     * the files are written again.
     */
    void resetCache();
}
