/*
 * Adds the application log to a report by handing the report directory to LogManager.copy, which
 * does the copying.
 */
package nl.peldevel.servicetoolapp.business.controller.report;

import java.io.File;
import java.io.IOException;

import nl.peldevel.servicetoolapp.util.log.LogManager;

public class LogFileCreator implements ReportFileCreator{

    @Override
    public void createReportFile(File reportDirectory) throws IOException {
        LogManager.copy(reportDirectory);
    }
}
