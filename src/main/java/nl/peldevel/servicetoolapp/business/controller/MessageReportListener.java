package nl.peldevel.servicetoolapp.business.controller;

/**
 * Told when the gateway sends a message report; read it from Controller.getCurrentMessageReport().
 */
public interface MessageReportListener {
    void newMessageReport();
}
