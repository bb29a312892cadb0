/*
 * Callback through which the controller reports a new numeric log level.
 */
package nl.peldevel.servicetoolapp.business.controller.userlevel;

public interface LogLevelListener {
    public void onLogLevelChanged(int p_logLevel);
}
