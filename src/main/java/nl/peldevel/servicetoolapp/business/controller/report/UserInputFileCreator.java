/*
 * Writes user_feedback.txt from the user's report entries: a header with the creation time and a
 * dashed separator, then one block per entry.
 */
package nl.peldevel.servicetoolapp.business.controller.report;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import nl.peldevel.servicetoolapp.data.ReportData;

public class UserInputFileCreator implements ReportFileCreator {

    public static final String FILENAME = "user_feedback.txt";

    private List<ReportData> data;

    UserInputFileCreator(List<ReportData> reportData) {
        this.data = reportData;
    }

    @Override
    public void createReportFile(File directory) throws IOException {
        File userFeedbackFile = new File(directory, FILENAME);
        FileWriter fileWriter = new FileWriter(userFeedbackFile);

        // DateFormat uses the default locale and time zone, so the header's format depends on the
        // phone's settings.
        fileWriter.write(String.format("Report created on: %s\n", DateFormat.getDateTimeInstance().format(new Date())));
        fileWriter.write("-----------------------------------------------\n");

        // An empty list leaves only the header; an entry with description Steps and text X gives
        // "-Steps:", then "X", then a blank line.
        for (ReportData reportData : this.data) {
            fileWriter.write(String.format("-%s:\n%s\n\n", reportData.getDescription(), reportData.getText()));
        }

        fileWriter.close();

    }
}
