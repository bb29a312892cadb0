/*
 * Describes one characteristic by service UUID and characteristic UUID, with read, write and
 * notify flags that the secondary constructor can set from a BLEProtocol object.
 */
package nl.peldevel.bleparserlibrary

import nl.peldevel.bleparserlibrary.ble.BLEProtocol

/**
 * Equality and hashing of this data class use only the two UUIDs, so the flags play no part in
 * them.
 */
data class Characteristic(val serviceUuid: String, val characteristicUuid: String) {
    var read: Boolean = false
    var write: Boolean = false
    var notify: Boolean = false

    constructor(service: BLEProtocol, characteristicUuid: String, read: Boolean = false, write: Boolean = false, notify: Boolean = false) : this(service.serviceUuid, characteristicUuid) {
        this.read = read
        this.write = write
        this.notify = notify
    }
}
