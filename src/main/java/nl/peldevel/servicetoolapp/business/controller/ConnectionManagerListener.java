package nl.peldevel.servicetoolapp.business.controller;

/**
 * Told when the network connection is back, so a postponed restart can run.
 */
public interface ConnectionManagerListener {
    void connectionRestored();
}
