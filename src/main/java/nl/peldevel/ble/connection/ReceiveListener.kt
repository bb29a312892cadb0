/*
 * A callback that is handed raw received bytes.
 */
package nl.peldevel.ble.connection

interface ReceiveListener {
    fun onReceive(data : ByteArray)
}
