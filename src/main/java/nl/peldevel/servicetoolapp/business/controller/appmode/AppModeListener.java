package nl.peldevel.servicetoolapp.business.controller.appmode;

/**
 * Told when the application mode changes.
 */
public interface AppModeListener {
    void newApplicationMode(AppModeController.ApplicationMode applicationMode);
}
