/*
 * Each implementation writes its own files into the given directory or throws IOException.
 */
package nl.peldevel.servicetoolapp.business.controller.report;

import java.io.File;
import java.io.IOException;

public interface ReportFileCreator {
    void createReportFile(File directory) throws IOException;
}
