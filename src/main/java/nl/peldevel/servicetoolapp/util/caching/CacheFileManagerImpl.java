package nl.peldevel.servicetoolapp.util.caching;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

/**
 * Implementation of the {@link CacheFileManager} interface.
 */
public class CacheFileManagerImpl implements CacheFileManager {

    /**
     * Subfolder of the app cache directory. The system may clear that directory, so cached files
     * can vanish between calls.
     */
    private final String BDR_CACHE_FOLDER = "cache";

    private Context context;

    /**
     * Constructor.
     *
     * @param context The application context.
     */
    public CacheFileManagerImpl(Context context) {
        this.context = context;
    }

    /**
     * Write a new cache file.
     * <p>
     * The file will be created if it's not already exits. An existing  cache file will be overwritten
     * if present.
     *
     * @param fileName the name of the file.
     * @param data     the data to write.
     */
    @Override
    public void writeFileToCache(final String fileName, final byte[] data) {
        try {
            Timber.d("writeFileToCache(UID: %s, Length: %d", fileName, data.length);

            File cacheFilePath = getCacheFilePath(fileName);
            // FileOutputStream truncates an existing file, which gives the overwrite behaviour. An
            // IOException is only logged, so the caller is not told of a failed write.
            try (FileOutputStream fileOutputStream = new FileOutputStream(cacheFilePath)) {
                fileOutputStream.write(data);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get file from cache.
     *
     * @param fileName the name of the fie.
     * @return the stored file otherwise an empty array.
     */
    @Override
    public byte[] getFileFromCache(final String fileName) {
        byte[] fileData;
        File cacheFilePath = getCacheFilePath(fileName);

        if (cacheFilePath.exists()) {
            // The length is cast to int, so a cached file must stay below 2 GB.
            fileData = new byte[(int) cacheFilePath.length()];

            try (DataInputStream dataInput = new DataInputStream(new BufferedInputStream(new FileInputStream(cacheFilePath)))) {
                dataInput.readFully(fileData);
                return fileData;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Timber.i("Configuration cache for %s does not exist", fileName);
        }

        // An empty array covers both a missing file and a failed read.
        return new byte[0];
    }

    @Override
    public void resetCache() {
        deleteRecursive(new File(context.getCacheDir(), BDR_CACHE_FOLDER));
    }

    private File getCacheFilePath(final String fileName) {
        File cacheFolder = new File(context.getCacheDir(), BDR_CACHE_FOLDER);

        // The folder is created on every lookup, so it reappears after resetCache without extra
        // setup.
        if (!cacheFolder.exists()) {
            if(!cacheFolder.mkdir())
                Timber.e("Failed to create required directory!");
        }

        return new File(cacheFolder, fileName);
    }

    private void deleteRecursive(File directory) {
        if (directory.isDirectory()) {
            for (File child : directory.listFiles()) {
                deleteRecursive(child);
            }
        }
        directory.delete();
    }
}
