/*
 * Receives the BLEDevice whose connection is starting, ending or ended.
 */
package nl.peldevel.ble.ble

interface DeviceStateListener {

    fun onDeviceConnecting(bleDevice: BLEDevice)

    fun onDeviceDisconnecting(bleDevice: BLEDevice)

    fun onDeviceDisconnected(bleDevice: BLEDevice)

}
