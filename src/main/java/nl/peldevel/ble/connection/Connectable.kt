/*
 * Represents something that can be connected or disconnected, with a settable status and listeners
 * for status changes.
 */
package nl.peldevel.ble.connection

interface Connectable {
    var connectionStatus: ConnectionStatus

    fun addConnectionStatusListener(connectionStatusListener : ConnectionStatusListener)
    fun removeConnectionStatusListener(connectionStatusListener : ConnectionStatusListener)

    fun connect()
    fun disconnect()
}
