package nl.peldevel.servicetoolapp.util.configuration;

/**
 * Told when the device behind the gateway is no longer the one that was selected.
 */
public interface DeviceChangedListener {
    void deviceHasChanged();
}
