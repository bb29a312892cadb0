package nl.peldevel.bleparserlibrary.ble

/**
 * CRC-16/MODBUS (polynomial 0xA001 reflected, initial value 0xFFFF), the checksum SegmentedData
 * appends to each BLE message.
 */
object CRC16Modbus {

    /**
     * Returns the two checksum bytes, low byte first as Modbus sends them.
     */
    fun calculateChecksum(data: ByteArray): ByteArray {
        var crc = 0xFFFF
        for (byte in data) {
            crc = crc xor (byte.toInt() and 0xFF)
            for (bit in 0 until 8) {
                crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1
            }
        }
        return byteArrayOf((crc and 0xFF).toByte(), (crc ushr 8 and 0xFF).toByte())
    }
}
