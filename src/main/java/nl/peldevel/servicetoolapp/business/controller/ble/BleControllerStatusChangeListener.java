package nl.peldevel.servicetoolapp.business.controller.ble;

/**
 * Told how a Bluetooth gateway connection attempt of BleConnectionController ends.
 */
public interface BleControllerStatusChangeListener {
    void onConnected();

    void onBondingFailed();

    void onDisconnected();
}
