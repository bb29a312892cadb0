/*
 * Wraps one BluetoothDevice behind the Connection interface, driving connect and disconnect
 * through a GattManager and getting that manager's events back through Callbacks. Each callback is
 * checked against this device's address, then mapped onto connectionStatus or bondingStatus, whose
 * setters pass the new value to their listeners. Incoming data goes to receive listeners on one
 * single-thread dispatcher shared by every instance. Adding or removing a receive listener is
 * queued on that same thread behind the latest receive job. Sending works only after the device
 * has reported ready.
 */
package nl.peldevel.ble.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import nl.peldevel.ble.ble.BLEDevice.BondingStatus.BONDED
import nl.peldevel.ble.ble.BLEDevice.BondingStatus.BONDING_FAILED
import nl.peldevel.ble.ble.BLEDevice.BondingStatus.BONDING_REQUIRED
import nl.peldevel.ble.ble.GattManager.BleCharacteristic
import nl.peldevel.ble.connection.Connection
import nl.peldevel.ble.connection.ConnectionStatus
import nl.peldevel.ble.connection.ConnectionStatus.CONNECTED
import nl.peldevel.ble.connection.ConnectionStatus.CONNECTING
import nl.peldevel.ble.connection.ConnectionStatus.DISCONNECTED
import nl.peldevel.ble.connection.ConnectionStatus.DISCONNECTING
import nl.peldevel.ble.connection.ConnectionStatusListener
import nl.peldevel.ble.connection.ReceiveListener
import timber.log.Timber

class BLEDevice internal constructor(private val manager: GattManager, private val bluetoothDevice: BluetoothDevice) : Callbacks, Connection {

    /**
     * Read and changed only inside coroutines on the shared dispatcher (see onReceive,
     * addReceiveListener and removeReceiveListener).
     */
    private val receiveListeners = HashSet<ReceiveListener>()
    private val connectionStatusListeners = HashSet<ConnectionStatusListener>()
    private val bondingStatusListeners = HashSet<BondingStatusListener>()

    /**
     * Starts as BONDING_FAILED without notifying anyone; after that the setter notifies on every
     * assignment, even when the value is unchanged.
     */
    var bondingStatus: BondingStatus = BONDING_FAILED
        set(value) {
            field = value
            bondingStatusListeners.forEach { it.onBondedStatusChange(value) }
        }

    // Runs on a single background thread shared by all devices
    private val dispatcher = sharedDispatcher

    private companion object {
        /**
         * One thread for all instances, so receive jobs and listener changes from every device run
         * one after another, in launch order.
         */
        private val sharedDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    }

    /**
     * Starts as DISCONNECTED; the setter notifies listeners on whichever thread delivers the
     * manager callback.
     */
    override var connectionStatus: ConnectionStatus = DISCONNECTED
        set(value) {
            field = value
            connectionStatusListeners.forEach { it.onConnectionStatusChange(value) }
        }

    /**
     * Registers this instance with the manager, so constructing it is enough to start receiving
     * the manager's events.
     */
    init {
        manager.setGattCallbacks(this)
    }

    /**
     * Direct connection without auto-connect; the request gives up after 60 * 1000 = 60000 ms, one
     * minute.
     */
    override fun connect() {
        manager.connect(bluetoothDevice)
                .useAutoConnect(false)
                .timeout(60 * 1000)
                .enqueue()
    }

    override fun disconnect() {
        manager.disconnect().enqueue()
    }

    /**
     * The manager may report other devices, so each callback here acts only when the address
     * matches this device.
     */
    override fun onDeviceConnecting(device: BluetoothDevice) {
        if (device.address == bluetoothDevice.address) {
            Timber.i("%s: CONNECTING", bluetoothDevice.address)
            connectionStatus = CONNECTING
        }
    }

    /**
     * Only logs; CONNECTED is set later in onDeviceReady, so send stays disabled until the device
     * is ready.
     */
    override fun onDeviceConnected(device: BluetoothDevice) {
        if (device.address == bluetoothDevice.address) {
            Timber.i("%s: CONNECTED", bluetoothDevice.address)
        }
    }

    override fun onDeviceDisconnecting(device: BluetoothDevice) {
        if (device.address == bluetoothDevice.address) {
            Timber.i("%s: DISCONNECTING", bluetoothDevice.address)
            connectionStatus = DISCONNECTING
        }
    }

    override fun onDeviceDisconnected(device: BluetoothDevice) {
        if (device.address == bluetoothDevice.address) {
            Timber.i("%s: DISCONNECTED", bluetoothDevice.address)
            connectionStatus = DISCONNECTED
        }
    }

    override fun onLinkLossOccurred(device: BluetoothDevice) {

    }

    override fun onServicesDiscovered(device: BluetoothDevice, optionalServicesFound: Boolean) {
    }

    override fun onDeviceReady(device: BluetoothDevice) {
        if (device.address == bluetoothDevice.address) {
            Timber.i("%s: DEVICE READY", bluetoothDevice.address)
            connectionStatus = CONNECTED
        }
    }

    override fun onDeviceNotSupported(device: BluetoothDevice) {

    }

    override fun onBondingRequired(device: BluetoothDevice) {
        if (device.address == bluetoothDevice.address) {
            Timber.i("%s: BONDING_REQUIRED", bluetoothDevice.address)
            bondingStatus = BONDING_REQUIRED
        }
    }

    override fun onBonded(device: BluetoothDevice) {
        if (device.address == bluetoothDevice.address) {
            Timber.i("%s: BONDED", bluetoothDevice.address)
            bondingStatus = BONDED
        }
    }

    override fun onBondingFailed(device: BluetoothDevice) {
        if (device.address == bluetoothDevice.address) {
            Timber.i("%s: BONDING_FAILED", bluetoothDevice.address)
            bondingStatus = BONDING_FAILED
        }
    }

    override fun onError(device: BluetoothDevice, message: String, errorCode: Int) {

    }

    /**
     * Unless connectionStatus is CONNECTED, which only onDeviceReady sets, the data is dropped
     * after a warning.
     */
    fun send(characteristic: UUID, data: ByteArray) {
        if (connectionStatus == CONNECTED) {
            manager.send(characteristic, data)
        } else {
            Timber.w("Trying to send without being connected. Ignoring message.")
        }
    }

    /**
     * Always throws; callers must name a characteristic UUID through send(UUID, ByteArray).
     */
    override fun send(data: ByteArray) {
        throw NotImplementedError("Ble Device needs params to send, use alternative send method instead")
    }

    // Make sure to use this job for all operations requiring the receiveListeners list, to make sure a modification starts after changes have been done
    private var onReceiveJob: Job? = null
    /**
     * onReceiveJob holds only the most recently launched job, because each call replaces it.
     */
    override fun onReceive(device: BluetoothDevice, characteristic: BleCharacteristic, data: ByteArray) {
        // Process these on the background dispatcher
        onReceiveJob = GlobalScope.launch(dispatcher) {
            // A BLEReceiveListener gets the two-argument call with the Android characteristic, so
            // its throwing one-argument onReceive is never reached from here.
            receiveListeners.forEach { listener ->
                when (listener) {
                    is BLEReceiveListener -> listener.onReceive(data, characteristic.characteristic)
                    else -> listener.onReceive(data)
                }
            }
        }
    }

    /**
     * Plain HashSet, so adding the same listener twice keeps one entry.
     */
    fun addBondingListener(bondingStatusListener: BondingStatusListener) {
        bondingStatusListeners.add(bondingStatusListener)
    }

    fun removeBondingListener(bondingStatusListener: BondingStatusListener) {
        bondingStatusListeners.remove(bondingStatusListener)
    }

    override fun addConnectionStatusListener(connectionStatusListener: ConnectionStatusListener) {
        connectionStatusListeners.add(connectionStatusListener)
    }

    override fun removeConnectionStatusListener(connectionStatusListener: ConnectionStatusListener) {
        connectionStatusListeners.remove(connectionStatusListener)
    }

    /**
     * Runs later on the shared thread after the latest receive job, so data whose job launched
     * before this coroutine is not delivered to the new listener.
     */
    override fun addReceiveListener(receiveListener: ReceiveListener) {
        GlobalScope.launch(dispatcher) {
            onReceiveJob?.join() // Wait for current receive processing to have finished
            receiveListeners.add(receiveListener)
        }
    }

    /**
     * Removal also happens later on the shared thread, so the listener can still get data from
     * receive jobs launched before it.
     */
    override fun removeReceiveListener(receiveListener: ReceiveListener) {
        GlobalScope.launch(dispatcher) {
            onReceiveJob?.join() // Wait for current receive processing to have finished
            receiveListeners.remove(receiveListener)
        }
    }

    interface BondingStatusListener {

        fun onBondedStatusChange(bondingStatus: BondingStatus)

    }

    enum class BondingStatus {
        BONDING_FAILED,
        BONDING_REQUIRED,
        BONDED
    }

    /**
     * Subclasses implement only the two-argument onReceive; BLEDevice.onReceive detects this type
     * and calls that form.
     */
    abstract class BLEReceiveListener : ReceiveListener {

        override fun onReceive(data: ByteArray) {
            throw NotImplementedError()
        }

        abstract fun onReceive(receivedData: ByteArray, characteristic: BluetoothGattCharacteristic)
    }
}
