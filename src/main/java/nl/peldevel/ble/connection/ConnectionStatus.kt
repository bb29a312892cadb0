package nl.peldevel.ble.connection

/**
 * The states a Connectable passes through; BLEDevice sets them from the GATT callbacks.
 */
enum class ConnectionStatus {
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED
}
