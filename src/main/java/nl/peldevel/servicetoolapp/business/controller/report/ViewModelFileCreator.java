/*
 * Dumps the raw view model of every available device, not only the selected one, into one JSON
 * file per device in the report directory.
 */
package nl.peldevel.servicetoolapp.business.controller.report;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.data.DiscoveryDevice;

public class ViewModelFileCreator implements ReportFileCreator{

    private static final String FILENAME = "view_model_device";

    @Override
    public void createReportFile(File directory) throws IOException {
        for (DiscoveryDevice device : MainApplication.getMainApplication().getSelectedDeviceController().getAvailableDevices()) {
            // Device id 3 with name Boiler gives view_model_device-3-Boiler.json; two devices
            // sharing id and name would write the same file.
            File viewModelFile = new File(directory, String.format("%s-%s-%s.json", FILENAME, device.getDeviceId(), device.getName()));

            FileWriter fileWriter = new FileWriter(viewModelFile);
            // The writer is closed even if fetching or writing fails, but that exception still
            // ends the loop, leaving later devices without a file.
            try {
                fileWriter.write(MainApplication.getMainApplication().getStlManager().getViewModelRaw(device.getDeviceId()));
            } finally {
                fileWriter.close();
            }
        }
    }
}
