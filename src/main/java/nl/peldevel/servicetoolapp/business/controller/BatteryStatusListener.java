package nl.peldevel.servicetoolapp.business.controller;

/**
 * Told when the gateway battery status changes; read it from Controller.getCurrentBatteryStatus().
 */
public interface BatteryStatusListener {
    void newBatteryStatus();
}
