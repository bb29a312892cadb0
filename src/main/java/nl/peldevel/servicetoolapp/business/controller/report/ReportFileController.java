/*
 * Builds an encrypted report archive when run as a Runnable. It wipes and recreates two cache
 * folders, lets four creators fill the report folder in list order, zips and encrypts that folder
 * into the export folder, and passes the archive file to the callback. Each failing stage calls
 * failed with its own code and stops at once, so success is only reached after every stage has
 * passed.
 */
package nl.peldevel.servicetoolapp.business.controller.report;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.exception.ZipException;

import nl.peldevel.servicetoolapp.data.ReportData;
import nl.peldevel.servicetoolapp.util.file.FileUtil;
import nl.peldevel.servicetoolapp.util.zip.Zipper;

public class ReportFileController implements Runnable{


    public static final String FILE_NAME = "report";
    public static final String BDR_REPORT_TEMP_FOLDER = "report";
    public static final String BDR_EXPORT_REPORT_TEMP_FOLDER = "report_export";
    public static final String PASSWORD = "REPORT_ARCHIVE_PASSWORD";

    ReportFileCallback callback;
    List<ReportFileCreator> creators;

    private File reportDirectory;
    private File exportReportDirectory;
    private String deviceIdentifier;

    public ReportFileController(ReportFileCallback callback, List<ReportData> reports, Context context, String deviceIdentifier) {
        this.callback = callback;
        // The creators run in this order; only UserInputFileCreator receives the user's report
        // entries.
        creators = new ArrayList<>(Arrays.asList(
                new UserInputFileCreator(reports),
                new ViewModelFileCreator(),
                new SessionFileCreator(),
                new LogFileCreator()));

        // Both folders sit under the app cache directory with fixed names, so each run reuses them
        // and prepareDirectories must clear what an earlier run left.
        reportDirectory = new File(context.getCacheDir(), BDR_REPORT_TEMP_FOLDER);
        exportReportDirectory = new File(context.getCacheDir(), BDR_EXPORT_REPORT_TEMP_FOLDER);

        this.deviceIdentifier = deviceIdentifier;
    }

    @Override
    public void run() {
        if (prepareDirectories()) {
            // The first IOException ends the run: later creators are skipped, and files already
            // written stay until the next run or deleteReportFiles.
            for (ReportFileCreator creater : this.creators) {
                try {
                    creater.createReportFile(this.reportDirectory);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.failed("20014");
                    return;
                }
            }

            // The timestamp has only second precision, so two runs for the same device within one
            // second produce the same archive name.
            String archiveName = String.format("%s_%s_%s.log", FILE_NAME,
                                                               this.deviceIdentifier,
                                                               new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.ENGLISH).format(new Date()));

            try {
                // Only ZipException is caught here; the report folder is the source and the
                // archive is written into the export folder under archiveName.
                Zipper.zipAndEncrypt(exportReportDirectory.getAbsolutePath(),
                                     archiveName,
                                     reportDirectory.getAbsolutePath(),
                                     PASSWORD);

            } catch (ZipException e) {
                e.printStackTrace();
                callback.failed("20016");
                return;
            }

            // This path must match the folder and name given to the zipper, since the archive is
            // not returned by it.
            File exportFile = new File(exportReportDirectory.getAbsolutePath(), archiveName);
            callback.success(exportFile);
        } else {
            callback.failed("20015");
        }
    }

    private boolean prepareDirectories() {
        if (this.reportDirectory.exists()) {
            FileUtil.deleteRecursive(reportDirectory);
        }

        if (this.exportReportDirectory.exists()) {
            FileUtil.deleteRecursive(exportReportDirectory);
        }

        // mkdir creates only the last path element and fails if the folder still exists; the &&
        // skips the export folder when the report folder fails, and false leads to code 20015.
        return this.reportDirectory.mkdir() && this.exportReportDirectory.mkdir();
    }

    /**
     * Also removes the archive handed to success, so call it only once the caller is done with
     * that file.
     */
    public void deleteReportFiles() {
        FileUtil.deleteRecursive(reportDirectory);
        FileUtil.deleteRecursive(exportReportDirectory);
    }


    public interface ReportFileCallback {
        void success(File exportFile);
        void failed(String message);
    }

}
