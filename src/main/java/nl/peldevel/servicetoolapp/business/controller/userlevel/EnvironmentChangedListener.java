package nl.peldevel.servicetoolapp.business.controller.userlevel;

/**
 * Told when the content server environment changes.
 */
public interface EnvironmentChangedListener {
    void environmentChanged();
}
