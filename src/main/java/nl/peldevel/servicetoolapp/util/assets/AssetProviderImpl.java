/*
 * Reads and writes app files through an Android Context: bundled read-only assets via the
 * AssetManager, private files via openFileInput and openFileOutput, and arbitrary paths via
 * java.io. Reading methods return streams, strings or byte arrays, and both byte-array readers
 * funnel through bytesFromInputStream, which drains and closes the stream. Most methods turn
 * failures into a false, null or empty result rather than throwing; only getAsset and
 * getStringFromAsset declare IOException to the caller.
 */
package nl.peldevel.servicetoolapp.util.assets;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AssetProviderImpl implements AssetProvider {

    private static final String TAG = "AssetProvider";
    /**
     * Source of the AssetManager, the private files directory and the cache directory used by
     * every method.
     */
    private final Context m_context;

    public AssetProviderImpl(Context m_context) {
        this.m_context = m_context;
    }

    @Override
    public List<String> getFilenamesInAssetsDir(String assetsDir) {
        // Starts empty so that an IOException while listing yields an empty list rather than null.
        List<String> fileNames = new ArrayList<>();
        try {
            // On success the result is a fixed-size list backed by the array, so callers cannot
            // add or remove entries.
            fileNames = Arrays.asList(m_context.getAssets().list(assetsDir));
        } catch (IOException e) {
            Log.e(TAG, "IOException whilst listing assets in dir", e);
        }

        return fileNames;
    }

    @Override
    public List<File> getFilesAndDirectoriesInExternalDir(String externalDir) {
        // The directory is resolved under the app's cache directory. The method returns null when
        // it does not exist or cannot be listed, and otherwise returns only its direct children,
        // without recursing.
        ContextWrapper context = new ContextWrapper(m_context);
        final File localDir = context.getCacheDir();

        final File dir = new File(localDir, externalDir);

        if (!dir.exists())
            return null;

        File[] childFiles = dir.listFiles();

        if (childFiles == null)
            return null;

        return Arrays.asList(childFiles);
    }

    @Override
    public InputStream getAsset(String assetName) throws IOException {
        // Opens a bundled asset by its path inside the assets folder; the caller owns the returned
        // stream and must close it.
        return m_context.getAssets().open(assetName);
    }

    @Override
    public String getStringFromAsset(String assetName) throws IOException {
        InputStream assetStream = getAsset(assetName);
        StringBuilder builder = new StringBuilder();
        // Decodes with the platform default charset; readLine strips line terminators, so a
        // two-line asset "a\nb" comes back as "ab".
        BufferedReader reader = new BufferedReader(new InputStreamReader(assetStream));

        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }

        reader.close();
        return builder.toString();
    }

    @Override
    public boolean writeLocalAssetToFile(String assetName, String fileContents) {
        try {
            // MODE_PRIVATE replaces any existing file of this name in the app's private files
            // directory.
            FileOutputStream fos = m_context.openFileOutput(assetName, Context.MODE_PRIVATE);
            try {
                // getBytes encodes with the platform default charset.
                fos.write(fileContents.getBytes());
            } finally {
                // Closing in finally releases the file even if the write fails; that IOException
                // still reaches the catch below and the method returns false.
                fos.close();
            }
            return true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException whilst writing asset to file", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException whilst writing asset to file", e);
        }
        return false;
    }

    @Override
    public boolean writeLocalAssetToFile(String assetName, byte[] fileContents) {
        try {
            // Same overwrite behaviour as the String overload, but the bytes are written
            // unchanged.
            FileOutputStream fos = m_context.openFileOutput(assetName, Context.MODE_PRIVATE);
            fos.write(fileContents);
            fos.close();
            return true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException whilst writing asset to file", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException whilst writing asset to file", e);
        }
        return false;
    }

    @Override
    public boolean writeLocalAssetToFile(String fileUrl, InputStream inputStream) {
        try {
            FileOutputStream fos = m_context.openFileOutput(fileUrl, Context.MODE_PRIVATE);
            try {
                int data;

                // Copies one byte per read call until read returns -1 at end of stream; an empty
                // stream produces an empty file.
                do {
                    data = inputStream.read();
                    if (data != -1)
                        fos.write(data);
                } while (data != -1);
            } finally {
                // The caller's stream is closed here once copying ends.
                try {
                    inputStream.close();
                } finally {
                    // The nested finally closes the output file even when closing the input stream
                    // throws.
                    fos.close();
                }
            }
            return true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException whilst writing asset to file", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException whilst writing asset to file", e);
        }
        return false;
    }

    @Override
    public InputStream inputStreamFromLocalFile(String filename) {
        InputStream inputStream = null;
        try {
            // Looks only in the app's private files directory; a missing file yields null, so
            // callers must check for it and close the stream afterwards.
            inputStream = m_context.openFileInput(filename);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + filename);
        }
        return inputStream;
    }

    @Override
    public byte[] bytesFromLocalFile(String fileName) {
        InputStream inputStream = inputStreamFromLocalFile(fileName);
        // Returns null if the file is missing or a read fails; the stream is closed inside
        // bytesFromInputStream.
        return bytesFromInputStream(inputStream);
    }

    @Override
    public boolean writeExternalAssetToFile(String filePath, byte[] fileContents) {
        try {
            File file = new File(filePath);
            File baseDirectory = file.getParentFile();
            // An existing file is deleted first; otherwise any missing parent directories are
            // created, since FileOutputStream cannot create them.
            if (file.exists())
                file.delete();
            else if (!baseDirectory.exists())
                baseDirectory.mkdirs();

            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(fileContents);
            } finally {
                fos.close();
            }
            return true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException whilst writing asset to file", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException whilst writing asset to file", e);
        }
        return false;
    }

    @Override
    public InputStream inputStreamFromExternalFile(String filePath) {
        InputStream inputStream = null;
        try {
            // Accepts any path the app can read, unlike the private-file variant.
            inputStream = new FileInputStream(new File(filePath));
        } catch (FileNotFoundException e) {
            Log.w(TAG, "File not found: " + filePath);
        }
        return inputStream;
    }

    @Override
    public byte[] bytesFromExternalFile(String fileName) {
        InputStream inputStream = inputStreamFromExternalFile(fileName);
        return bytesFromInputStream(inputStream);
    }

    /**
     * Not part of the AssetProvider overrides; reads a private file as text, joining lines without
     * separators, and prints the stack trace and returns null on any failure.
     */
    public String getDownloadedAsset(String theAsset) {
        FileInputStream fis;
        try {
            fis = m_context.openFileInput(theAsset);
            InputStreamReader inputStreamReader = new InputStreamReader(fis);
            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader reader = new BufferedReader(inputStreamReader);
            try {
                String line = reader.readLine();
                while (line != null) {
                    stringBuilder.append(line);
                    line = reader.readLine();
                }
                return stringBuilder.toString();
            } finally {
                // Closing the reader also closes the wrapped file stream.
                reader.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean deleteLocalAsset(String filePath) {
        try {
            // deleteFile returns false when no such file exists; a NullPointerException is also
            // mapped to false.
            return m_context.deleteFile(filePath);
        } catch (NullPointerException e) {
            return false;
        }
    }

    @Override
    public boolean deleteExternalAsset(String filePath) {
        if (filePath == null) {
            Log.e(TAG, "File to delete is null");
            return false;
        }

        File fileToDelete = new File(filePath);
        // Directories are emptied depth-first before deletion, since File.delete removes only
        // empty directories. For "/x" holding the file "y", "/x/y" is deleted first, then "/x".
        if (fileToDelete.isDirectory()) {
            String[] children = fileToDelete.list();

            if (children != null) {
                for (String child : children) {
                    // Stops at the first child that cannot be deleted and returns false; children
                    // already deleted stay gone and the directory remains.
                    if (!deleteExternalAsset(filePath + "/" + child))
                        return false;
                }
            }
        }

        // Delete the file, or the directory now that it is empty
        return fileToDelete.delete();
    }

    /**
     * Drains the stream into memory and closes it in every case, returning null for a null stream
     * or a read error.
     */
    private byte[] bytesFromInputStream(InputStream inputStream) {
        if(inputStream == null)
            return null;

        final int self_len = 1024;
        byte[] self_buf;
        final ByteArrayOutputStream self_inputStreamToByteArray = new ByteArrayOutputStream();

        int self_numReadBytes;
        try {
            self_buf = new byte[self_len];
            while (true) {

                // Each read returns up to 1024 bytes; for a 2500-byte file, chunks are appended
                // until read returns -1, giving a 2500-byte array.
                self_numReadBytes = inputStream.read(self_buf, 0, self_len);
                if (self_numReadBytes == -1)
                    break;
                self_inputStreamToByteArray.write(self_buf, 0, self_numReadBytes);
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException whilst reading asset from file", e);
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "IOException whilst closing asset file", e);
            }
        }

        return self_inputStreamToByteArray.toByteArray();
    }
}
