package nl.peldevel.servicetoolapp.util.assets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads the bundled assets and reads and writes the files the app stores: local files in the app's private files area, external files by their full path.
 */
public interface AssetProvider {
    List<String> getFilenamesInAssetsDir(String assetsDir);

    List<File> getFilesAndDirectoriesInExternalDir(String externalDir);

    InputStream getAsset(String assetName) throws IOException;

    String getStringFromAsset(String assetName) throws IOException;

    boolean writeLocalAssetToFile(String assetName, String contents);

    boolean writeLocalAssetToFile(String assetName, byte[] contents);

    boolean writeLocalAssetToFile(String fileUrl, InputStream inputStream);

    InputStream inputStreamFromLocalFile(String filename);

    byte[] bytesFromLocalFile(String fileName);

    boolean writeExternalAssetToFile(String filePath, byte[] contents);

    InputStream inputStreamFromExternalFile(String filePath);

    byte[] bytesFromExternalFile(String fileName);

    boolean deleteLocalAsset(String filePath);

    boolean deleteExternalAsset(String filePath);
}
