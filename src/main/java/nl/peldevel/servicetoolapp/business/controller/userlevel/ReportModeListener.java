/*
 * Callback through which the controller reports report mode being switched on.
 */
package nl.peldevel.servicetoolapp.business.controller.userlevel;

public interface ReportModeListener {
    public void onReportModeChanged(boolean p_enabled);
}
