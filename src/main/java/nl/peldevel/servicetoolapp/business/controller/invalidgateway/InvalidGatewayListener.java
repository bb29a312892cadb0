package nl.peldevel.servicetoolapp.business.controller.invalidgateway;

/**
 * Told when the gateway reports that it is not a valid gateway for this app.
 */
public interface InvalidGatewayListener {
    void invalidGatewayDetected();
}
