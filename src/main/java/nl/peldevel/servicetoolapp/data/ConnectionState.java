package nl.peldevel.servicetoolapp.data;

import java.util.Map;

import java.util.Objects;

/**
 * Keeps track and traces the state of connection.
 */
public class ConnectionState {

    /**
     * Specifies the 'connection' status.
     */
    private static final String CONNECTION_STATE = "connectionState";
    /**
     * Specifies the GTW05 'connection' status.
     */
    private static final String GTW05_CONNECTED = "gtw05connected";
    /**
     * Specifies the GTW05 'firmware version' status.
     */
    private static final String GTW05_FIRMWARE_VERSION = "gtw05firmwareVersion";

    public static final int MINIMAL_GATEWAY_VERSION_CAN = 28;

    /**
     * Represents the 'connected' state of a MiGo connection.
     */
    private static final Integer CONNECTION_STATE_CONNECTED = 0;
    /**
     * Represents the 'connecting' state of a MiGo connection.
     */
    private static final Integer CONNECTION_STATE_CONNECTING = 1;
    /**
     * Represents the 'not connected' state of a MiGo connection.
     */
    private static final Integer CONNECTION_STATE_NOT_CONNECTED = 2;

    /**
     * Represents the connection state of the MiGo.
     */
    public enum StateOfConnection {
        CONNECTED,
        NO_VIEW_MODEL,
        NO_DEVICE,
        NO_GATEWAY
    }

    /**
     * Represents current state of connection between application and gateway.
     */
    private StateOfConnection m_currentState;

    /**
     * Represents a flag indicating whether a device was previously connected.
     */
    private boolean m_hasPreviousDevice;

    /**
     * Represents the currently installed firmware version of the MiGo connected.
     */
    private Integer m_gatewayFirmwareVersion;

    /**
     * Simple constructor for object of ConnectionState.
     * Initializes the state of connection to 'NO_GATEWAY' by default. Other instances are possible by using .setConnectionState method.
     */
    public ConnectionState() {
        this(StateOfConnection.NO_GATEWAY);
    }

    /**
     * Constructs an object with a launched connectionState(enumerator).
     *
     * @param currentState value that needs to be set to new connectionState.
     */
    public ConnectionState(StateOfConnection currentState) {
        // The firmware version stays null until a report carries one.
        m_currentState = currentState;
        m_hasPreviousDevice = false;
    }

    /**
     * Sets a launched value as current connectionState.
     *
     * @param connectionState which specifies the connectionState.
     */
    public void setConnectionState(StateOfConnection connectionState) {
        m_currentState = connectionState;
    }

    /**
     * Processes a received status report.
     *
     * @param statusReport received, specifying the connectionStatus report.
     */
    public void processConnectionStatusReport(Map<String, Object> statusReport) {

        // Status of the current connection state.
        if (statusReport.get(CONNECTION_STATE).equals(CONNECTION_STATE_CONNECTED)) {
            // A connected gateway only maps to NO_VIEW_MODEL. CONNECTED is set in this class only
            // through the constructor or setConnectionState.
            m_currentState = StateOfConnection.NO_VIEW_MODEL;
        } else if (statusReport.get(CONNECTION_STATE).equals(CONNECTION_STATE_CONNECTING)) {
            // While connecting, a non-empty gtw05connected value means the gateway is reached but
            // no device is yet. Otherwise the state falls back to NO_GATEWAY.
            if (statusReport.get(GTW05_CONNECTED) != null && ((String) statusReport.get(GTW05_CONNECTED)).length() > 0) {
                m_currentState = StateOfConnection.NO_DEVICE;
            } else {
                m_currentState = StateOfConnection.NO_GATEWAY;
            }
        } else if (statusReport.get(CONNECTION_STATE).equals(CONNECTION_STATE_NOT_CONNECTED)) {
            m_currentState = StateOfConnection.NO_GATEWAY;
        }

        // Status of the current firmware version; the first character is skipped.
        if (statusReport.get(GTW05_FIRMWARE_VERSION) != null
                && ((String)statusReport.get(GTW05_FIRMWARE_VERSION)).length() > 0) {
            // Drops the first character before parsing, e.g. "v28" gives 28. A missing or empty
            // value keeps the last known version.
            final String versionString = ((String) statusReport.get(GTW05_FIRMWARE_VERSION)).substring(1);
            m_gatewayFirmwareVersion = Integer.parseInt(versionString);
        }
    }

    /**
     * Retrieves the current state of connection.
     *
     * @return current state of connection.
     */
    public StateOfConnection currentState() {
        return m_currentState;
    }

    /**
     * Sets whether a device was previously connected.
     *
     * @param hasPreviousDevice boolean specifying whether a device was previously connected.
     */
    public void setHasPreviousDevice(boolean hasPreviousDevice) {
        m_hasPreviousDevice = hasPreviousDevice;
    }

    /**
     * Returns whether a device was previously connected.
     *
     * @return True if a device was previously connected, otherwise: False.
     */
    public boolean hasPreviousDevice() {
        return m_hasPreviousDevice;
    }

    public Integer getGatewayFirmwareVersion() {
        return m_gatewayFirmwareVersion;
    }

    /**
     * equals and hashCode use the same three fields; change them together.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final ConnectionState that = (ConnectionState) o;
        return m_hasPreviousDevice == that.m_hasPreviousDevice &&
                m_currentState == that.m_currentState &&
                Objects.equals(m_gatewayFirmwareVersion, that.m_gatewayFirmwareVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_currentState, m_hasPreviousDevice, m_gatewayFirmwareVersion);
    }
}
