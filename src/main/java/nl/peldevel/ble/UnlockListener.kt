package nl.peldevel.ble

/**
 * Told whether the gateway accepted the answer to its unlock challenge.
 */
interface UnlockListener {
    fun onUnlockSuccess()
    fun onUnlockFailure()
}
