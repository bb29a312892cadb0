/*
 * Simulates a connection without the device: it reports a connected state and a default battery
 * status to the library listener and, when device information is given, builds discovery-shaped
 * BoilerData and passes it straight to the controller. It runs synchronously and never uses the
 * passed ServiceToolInterface. Missing values are filled with -1.
 */
package nl.peldevel.servicetoolapp.protocol.stltask;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.data.BatteryStatus;
import nl.peldevel.servicetoolapp.data.BoilerData;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.protocol.ServiceToolInterface;
import nl.peldevel.servicetoolapp.protocol.ServiceToolLibraryListener;
import nl.peldevel.servicetoolapp.protocol.StlStateUpdater;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;

public class OfflineConnectStlTask extends SyncStlTask
{
    private ServiceToolLibraryListener m_libraryListener;
    private DeviceInformation m_offlineDevice;

    public OfflineConnectStlTask(ServiceToolLibraryListener libraryListener, DeviceInformation offlineDevice) {
        super("");
        m_libraryListener = libraryListener;
        m_offlineDevice = offlineDevice;
    }

    @Override
    public void executeRequest(ServiceToolInterface stl)
    {
        // Connection and battery are reported even when no device information is given.
        ConnectionState connectionState = new ConnectionState();
        connectionState.setConnectionState(ConnectionState.StateOfConnection.CONNECTED);
        m_libraryListener.newConnectionState(connectionState);

        BatteryStatus batteryStatus = new BatteryStatus();
        m_libraryListener.newBatteryState(batteryStatus);
        // With null device information no discovery data is sent.
        if (m_offlineDevice != null)
        {
            Map<String, Object> common = new HashMap<>();
            if (m_offlineDevice.getProtocolNumber() != null)
            {
                common.put("protocol.nr", m_offlineDevice.getProtocolNumber());
            }
            else
            {
                common.put("protocol.nr", -1);
            }

            Map<String, Object> device = new HashMap<>();
            if (m_offlineDevice.getManufacturerNumber() != null)
            {
                device.put("manufacturer.nr", m_offlineDevice.getManufacturerNumber());
            }
            else
            {
                device.put("manufacturer.nr", -1);
            }

            if (m_offlineDevice.getBoilerCode() != null)
            {
                device.put("boilercode", m_offlineDevice.getBoilerCode());
            }
            else
            {
                device.put("boilercode", -1);
            }

            // "x" counts as unknown and becomes -1; other text is parsed with Integer.valueOf,
            // e.g. "12" gives 12, and non-numeric text throws NumberFormatException.
            if (m_offlineDevice.getdU() != null && !m_offlineDevice.getdU().equals("x"))
            {
                device.put("dU", Integer.valueOf(m_offlineDevice.getdU()));
            }
            else
            {
                device.put("dU", -1);
            }

            // Unlike the other fields, parameter.nr is left out entirely when null or -1 instead
            // of being set to -1.
            if (m_offlineDevice.getParameterNumber() != null && m_offlineDevice.getParameterNumber() != -1)
            {
                device.put("parameter.nr", m_offlineDevice.getParameterNumber());
            }

            if (m_offlineDevice.getdF() != null && !m_offlineDevice.getdF().equals("x"))
            {
                device.put("dF", Integer.valueOf(m_offlineDevice.getdF()));
            }
            else
            {
                device.put("dF", -1);
            }

            // A single device under key "0", in the "devices" layout that IdentifyBoilerStlTask
            // also reads.
            Map<String, Object> devices = new HashMap<>();
            devices.put("0", device);

            Map<String, Object> rawData = new HashMap<>();
            rawData.put("common", common);
            rawData.put("devices", devices);

            BoilerData offlineBoilerData = new BoilerData();
            offlineBoilerData.setDataIdentifier("discovery");
            offlineBoilerData.setData(rawData);

            // No configuration load is requested; the data goes straight to the controller, with
            // no metadata set.
            MainApplication.getMainApplication().getController().receivedBoilerData(offlineBoilerData);
        }

    }

    @Override
    public Set<StlStateUpdater.STL_STATE> getAllowedStates()
    {
        // Allowed in every state via ALL.
        return Collections.singleton(StlStateUpdater.STL_STATE.ALL);
    }
}
