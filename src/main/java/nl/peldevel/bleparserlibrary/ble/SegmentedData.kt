/*
 * Splits outgoing messages into numbered segments and joins incoming segments back into a message.
 * Splitting appends a checksum and gives each segment a leading counter byte, with 0xFF marking
 * the last one. Joining buffers the segments until that marker arrives, then strips the counter
 * and the last two bytes. The state is held in one singleton and is shared by every caller.
 */
package nl.peldevel.bleparserlibrary.ble

object SegmentedData {

    /**
     * The buffer keeps the first segment's counter byte; later segments are appended without
     * theirs.
     */
    private var storedMessage : ByteArray? = null
    private var storedCount : Byte = -1
    private var toggle : Byte = 0

    fun splitMessageInSegments(message: ByteArray): List<ByteArray> {
        // Calculate the CRC16 checksum over the message
        val crc16Checksum = CRC16Modbus.calculateChecksum(message)

        // Split the message in segments that contain max. 19 bytes of data (byte #0 is the packet counter)
        var messageData = message + crc16Checksum
        // The counter restarts at zero for every outgoing message.
        toggle = 0
        val segments = mutableListOf<ByteArray>()
        var index = 0
        while (index < messageData.size) {
            val segment = mutableListOf<Byte>()
            segment.add(toggle)
            for (i in 0 until 19) {
                if (index < messageData.size)
                    segment.add(messageData[index++])
            }
            if (index == messageData.size)
                // Example: 40 bytes after the checksum give segments of 19, 19 and 2 data bytes
                // with counters 0, 1 and 0xFF. With exactly 38 bytes, the second segment becomes
                // 0xFF.
                segment[0] = 0xFF.toByte()
            segments.add(segment.toByteArray())
            toggle++
            if (toggle.toUByte() >= 0x80.toUByte())
                toggle = 0
        }
        return segments
    }

    fun formSegmentsIntoMessage(segment: ByteArray): ByteArray? {
        // An empty segment is ignored and leaves the state unchanged.
        if (segment.isEmpty())
            return null
        storedMessage = storedMessage?.let {
            it + segment.copyOfRange(1, segment.size)
        } ?: segment
        var message : ByteArray? = null
        val packetCounter = segment[0]
        if (packetCounter == 0xFF.toByte()) {
            val stored = storedMessage!!
            if (stored.size >= 3)
                // Example: a single segment [FF, a, b, x, y] yields [a, b]. A buffer shorter than
                // 3 bytes yields null, but the state is still reset.
                message = stored.copyOfRange(1, stored.size - 2)
            newRequest()
        }
        else {
            // storedCount starts at -1, so the first expected counter is 0. A mismatch only prints
            // a warning, and the segment is kept.
            if (packetCounter != (storedCount + 1).toByte())
                println("Warning: received BLE messages out of order. Expected ${storedCount + 1} but got $packetCounter")
            storedCount = packetCounter
        }
        return message
    }

    fun newRequest() {
        storedMessage = null
        storedCount = -1
    }

}
