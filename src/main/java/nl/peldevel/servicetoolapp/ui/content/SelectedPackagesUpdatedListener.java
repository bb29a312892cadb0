package nl.peldevel.servicetoolapp.ui.content;

/**
 * Told when the selection of packages changes.
 */
public interface SelectedPackagesUpdatedListener {
    void selectedPackagesUpdated();
}
