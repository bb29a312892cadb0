/*
 * Adds sending raw bytes and listeners for received bytes to the connectable contract.
 */
package nl.peldevel.ble.connection

interface Connection : Connectable {
    fun send(data: ByteArray)
    fun addReceiveListener(receiveListener: ReceiveListener)
    fun removeReceiveListener(receiveListener: ReceiveListener)
}
