package nl.peldevel.servicetoolapp.business.controller.invalidgateway;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.business.controller.Controller;
import nl.peldevel.servicetoolapp.business.controller.MessageReportListener;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.MessageReport;

/**
 * Handles showing the invalid gateway user interaction.
 * The main purpose of this class is to detect when the user should be notified the gateway is
 * invalid. By default after connecting the state ist to not show any invalid gateway warning.
 * When the state is not showing yet a new message report is received the message report is checked
 * for invalid gateway detections. If invalid then it notifies the registered listeners.
 */
public class InvalidGatewayController implements ConnectionStatusListener,
                                                 MessageReportListener {

    /**
     * Copy-on-write lets a listener add or remove listeners while being notified without breaking
     * the loop.
     */
    private final List<InvalidGatewayListener> m_invalidGatewayListeners = new CopyOnWriteArrayList<>();
    private final Controller m_controller;
    /**
     * Stays true once detected until the next successful connection, even if later reports no
     * longer detect it.
     */
    private boolean m_gatewayIfInvalid = false;
    private boolean m_gatewayInvalidShown = false;

    /**
     * Registers itself with the controller for both connection and message report events.
     */
    public InvalidGatewayController(Controller controller) {
        super();

        m_controller = controller;
        m_controller.setConnectionStatusListener(this);
        m_controller.setMessageReportListener(this);
    }

    /**
     * A new successful connection clears both flags, so the warning can be shown again.
     */
    @Override
    public void connectionHasSucceeded() {
        m_gatewayIfInvalid = false;
        m_gatewayInvalidShown = false;
    }

    /**
     * Flags are reset only when the firmware version is known and at least 0x1c; an unknown or
     * lower version keeps the previous state.
     */
    @Override
    public void connectionHasFailed(ConnectionState connectionState) {
        if (connectionState.getGatewayFirmwareVersion() != null
            && connectionState.getGatewayFirmwareVersion() >= 0x1c) {
            m_gatewayIfInvalid = false;
            m_gatewayInvalidShown = false;
        }
    }

    /**
     * Listeners are notified on every report with an invalid gateway until the UI calls
     * gatewayInvalidHasBeenShown, so one detection can notify more than once.
     */
    @Override
    public void newMessageReport() {
        MessageReport messageReport = m_controller.getCurrentMessageReport();
        if (messageReport == null) {
            return;
        }

        // Check if we should have the gateway upgraded.
        if (messageReport.isInvalidGatewayDetected() && !m_gatewayInvalidShown) {
            m_gatewayIfInvalid = true;
            for (InvalidGatewayListener gatewayListener : m_invalidGatewayListeners) {
                gatewayListener.invalidGatewayDetected();
            }
        }
    }

    /**
     * Called by the UI to indicate that the gateway is invalid has been shown to the user.
     */
    public void gatewayInvalidHasBeenShown() {
        m_gatewayInvalidShown = true;
    }

    /**
     * @return if connected with an invalid gateway.
     */
    public boolean isGatewayInvalid() {
        return m_gatewayIfInvalid;
    }

    /**
     * @return if the gateway invalid has been shown to the user.
     */
    public boolean hasGatewayInvalidBeenShown() {
        return m_gatewayInvalidShown;
    }

    /**
     * Adds a listener that will be notified at invalid gateway events.
     */
    public void setInvalidGatewayListener(InvalidGatewayListener invalidGatewayListener) {
        m_invalidGatewayListeners.add(invalidGatewayListener);
    }

    /**
     * Removed the provided invalid gateway listener.
     * @param invalidGatewayListener to remove
     */
    public void removeInvalidGatewayListener(InvalidGatewayListener invalidGatewayListener) {
        m_invalidGatewayListeners.remove(invalidGatewayListener);
    }
}
