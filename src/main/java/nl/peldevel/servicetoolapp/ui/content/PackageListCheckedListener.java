package nl.peldevel.servicetoolapp.ui.content;

/**
 * Told when a package row is checked or unchecked.
 */
public interface PackageListCheckedListener {
    void packageListChecked();
}
