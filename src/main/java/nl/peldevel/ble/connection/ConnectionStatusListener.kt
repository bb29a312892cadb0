/*
 * A callback that is handed a connection status.
 */
package nl.peldevel.ble.connection

interface ConnectionStatusListener {
    fun onConnectionStatusChange(connectionStatus : ConnectionStatus)
}
