package nl.peldevel.servicetoolapp.protocol;

import nl.peldevel.servicetoolapp.data.BatteryStatus;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.MessageReport;

/**
 * Receives the reports of the service tool library: connection state, gateway battery and messages.
 */
public interface ServiceToolLibraryListener {
    void newConnectionState(ConnectionState connectionState);

    void newBatteryState(BatteryStatus batteryStatus);

    void newMessageReport(MessageReport messageReport);
}
