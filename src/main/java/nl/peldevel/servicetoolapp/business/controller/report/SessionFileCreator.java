/*
 * Writes session_info.txt, a plain-text snapshot of the phone and operating system, the app build
 * and mode, the user, debug and environment levels, the selected device and the language data
 * versions. Each value is read at the moment the report is made, from Build or the MainApplication
 * controllers, and written as one "Label: value" line.
 */
package nl.peldevel.servicetoolapp.business.controller.report;

import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController;
import nl.peldevel.servicetoolapp.data.DiscoveryDevice;

public class SessionFileCreator implements ReportFileCreator{

    private static final String FILENAME = "session_info.txt";

    @Override
    public void createReportFile(File directory) throws IOException {
        File sessionFile = new File(directory, FILENAME);
        // FileWriter replaces any existing file and uses the platform default charset.
        FileWriter fileWriter = new FileWriter(sessionFile);
        // The finally block closes the writer even when one of the getters below throws; that
        // exception then reaches ReportFileController as a failure only if it is an IOException.
        try {
            fileWriter.write(String.format("Brand: %s\n", Build.BRAND));
            fileWriter.write(String.format("Manufacturer: %s\n", Build.MANUFACTURER));
            fileWriter.write(String.format("Model: %s\n", Build.MODEL));
            // SDK_INT is an int, so %s prints it as a plain decimal number.
            fileWriter.write(String.format("SDK: %s\n", Build.VERSION.SDK_INT));
            fileWriter.write(String.format("OS version: Android %s\n\n", Build.VERSION.RELEASE));

            fileWriter.write(String.format("App version: %s\n", "4.2.6"));
            fileWriter.write(String.format("Brand version: %s\n", "DeDietrich"));
            fileWriter.write(String.format("Application mode: %s\n", MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode()));

            UserLevelController controller = MainApplication.getMainApplication().getUserLevelController();
            fileWriter.write(String.format("STL Debug level: %s\n", controller.getCurrentDebugLevel()));
            fileWriter.write(String.format("User level: %s\n", controller.getCurrentUserLevel()));
            fileWriter.write(String.format("Environment level: %s\n", controller.getCurrentEnvironment().getIdentifier()));

            DiscoveryDevice selectedDevice = MainApplication.getMainApplication().getSelectedDeviceController().getSelectedDevice();
            // A missing selection still gives a complete file, with "(null)" in place of the
            // device name.
            if (selectedDevice != null) {
                fileWriter.write(String.format("Selected device: %s\n", MainApplication.getMainApplication().getSelectedDeviceController().getSelectedDevice().getName()));
            } else {
                fileWriter.write(String.format("Selected device: (null)\n"));
            }

            // The language version is the text the language parser holds for id "1".
            fileWriter.write(String.format("Language version: %s\n", MainApplication.getMainApplication().getLanguageParser().textForId("1")));
            fileWriter.write(String.format("OBD Language version: %s\n", MainApplication.getMainApplication().getLanguageParser().getObdLanguageVersion()));
        } finally {
            fileWriter.close();
        }
    }
}
