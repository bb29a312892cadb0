package nl.peldevel.servicetoolapp.business.content;

/**
 * Told when a new brand devices configuration has been stored.
 */
public interface BrandDevicesUpdateListener {
    void brandDevicesConfigurationUpdated();
}
