package nl.peldevel.servicetoolapp.util.zip;

import java.io.File;
import java.util.Arrays;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Packs the files of a folder into a password protected zip archive.
 */
public class Zipper {

    /**
     * Zips every file and folder directly inside sourceDir into destinationDir/archiveName,
     * encrypted with AES-256 under the given password.
     *
     * @throws ZipException when the source folder is missing or empty, or writing fails.
     */
    public static void zipAndEncrypt(String destinationDir, String archiveName, String sourceDir, String password) throws ZipException {
        File[] files = new File(sourceDir).listFiles();
        if (files == null || files.length == 0) {
            throw new ZipException("Nothing to zip in " + sourceDir);
        }

        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.AES);
        parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);

        ZipFile zipFile = new ZipFile(new File(destinationDir, archiveName), password.toCharArray());
        for (File file : files) {
            if (file.isDirectory()) {
                zipFile.addFolder(file, parameters);
            } else {
                zipFile.addFiles(Arrays.asList(file), parameters);
            }
        }
    }
}
