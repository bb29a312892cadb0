/*
 * Parses and builds STL messages, each a nine-byte header followed by a payload, and converts them
 * into BLE messages. The byte-array constructor splits raw bytes into a Header and a payload. The
 * Header checks its own fields in its constructor, and then STLMessage checks that the declared
 * payload length matches the real payload. Any failed check throws an STLParser.Error, so every
 * constructed message has passed all of these checks.
 */
package nl.peldevel.bleparserlibrary.protocol.stl.protocol

import nl.peldevel.bleparserlibrary.protocol.stl.MessageType
import nl.peldevel.bleparserlibrary.protocol.stl.Protocol
import nl.peldevel.bleparserlibrary.protocol.stl.ProtocolMessage
import nl.peldevel.bleparserlibrary.protocol.stl.STLParser

@Suppress("UnnecessaryVariable")
class STLMessage(
    private val header: Header,
    private val payload: ByteArray
) : ProtocolMessage {

    /**
     * Bytes 0 to 8 form the header and all bytes from index 9 on form the payload, so a 12-byte
     * message has a payload of bytes 9, 10 and 11.
     */
    constructor(message: ByteArray) : this(
        header = Header(message.sliceArray(0..8)),
        payload = message.sliceArray(9 until message.size)
    )

    override val content: ByteArray = header.content + payload
    val type: MessageType = header.messageType

    /**
     * This runs after the Header has checked itself, so a header that declares 3 bytes with a
     * 2-byte payload fails here.
     */
    private val hasValidPayloadLength: Boolean = header.payloadLength == payload.size

    init {
        if (!hasValidPayloadLength) throw STLParser.Error.InvalidPayloadLength
    }

    /**
     * LEGACY carries the BLE value of the protocol mapped from the STL device protocol id. CANIP20
     * carries no protocol, and CANIP18 reaches the else branch and throws.
     */
    fun toBLE(): BLEMessage = when (type) {
        MessageType.LEGACY -> {
            val id = MessageType.LEGACY.bleValue!!
            val protocol = Protocol.fromSTL(header.getDeviceProtocolId()).bleValue
            val payload = payload
            BLEMessage(id, protocol, payload)
        }
        MessageType.CANIP20 -> {
            val id = MessageType.CANIP20.bleValue!!
            val payload = payload
            BLEMessage(id, payload = payload)
        }
        else -> throw STLParser.Error.InvalidMessageType
    }

    class Header {

        /**
         * Wire layout: byte 0 is the version, bytes 1 and 2 are the request/response type, byte 3
         * is the device protocol id, byte 4 is the device protocol version and bytes 5 to 8 are
         * the payload length.
         */
        constructor(header: ByteArray) : this(
            version = header[0],
            type = header.sliceArray(1..2),
            deviceProtocolId = header[3],
            deviceProtocolVersion = header[4],
            originalPayloadLength = header.sliceArray(5..8)
        )

        /**
         * Builds a response header with the default version, so only the protocol and the length
         * vary.
         */
        constructor(
            deviceProtocolId: Byte,
            deviceProtocolVersion: Byte,
            payloadLength: ByteArray
        ) : this(
            version = defaultVersionByteValue,
            type = responseTypeByteValues,
            deviceProtocolId = deviceProtocolId,
            deviceProtocolVersion = deviceProtocolVersion,
            originalPayloadLength = payloadLength
        )

        private constructor(
            version: Byte,
            type: ByteArray,
            deviceProtocolId: Byte,
            deviceProtocolVersion: Byte,
            originalPayloadLength: ByteArray
        ) {
            this.version = version
            this.type = type
            this.deviceProtocolId = deviceProtocolId
            this.deviceProtocolVersion = deviceProtocolVersion
            // Rebuilds the header bytes in wire order. For example, the length bytes 00 00 01 02
            // decode below to 258.
            content = byteArrayOf(version) + type + byteArrayOf(
                deviceProtocolId,
                deviceProtocolVersion
            ) + originalPayloadLength
            // The payload length is stored as four big-endian bytes
            payloadLength = originalPayloadLength
                .sliceArray(0..3).reversed()
                .foldIndexed(0) { index, total, next -> total or (next.toInt().and(0xFF) shl (index * 8)) }

            // messageType is a getter over deviceProtocolId and deviceProtocolVersion, so both
            // must be assigned above first. It falls back to LEGACY, so a BDRPLATFORM id with an
            // unknown version lands in the LEGACY branch and fails its version check.
            hasValidIdVersionCombination = when (messageType) {
                MessageType.LEGACY -> {
                    val hasValidId = Protocol.values().any { it.stlValue == deviceProtocolId }
                    val hasValidVersion = deviceProtocolVersion == MessageType.LEGACY.stlValue
                    hasValidId && hasValidVersion
                }
                MessageType.CANIP20 -> {
                    val hasValidId = deviceProtocolId == Protocol.BDRPLATFORM.stlValue
                    val hasValidVersion = deviceProtocolVersion == MessageType.CANIP20.stlValue
                    hasValidId && hasValidVersion
                }
                MessageType.CANIP18 -> {
                    val hasValidId = deviceProtocolId == Protocol.BDRPLATFORM.stlValue
                    val hasValidVersion = deviceProtocolVersion == MessageType.CANIP18.stlValue
                    hasValidId && hasValidVersion
                }
            }
            hasValidVersion = version == defaultVersionByteValue
            hasValidPayloadLength = originalPayloadLength.size == 4
            // contentEquals compares by value, so only the bytes [0, 1] or [1, 0] pass.
            hasValidRequestResponseType =
                listOf(requestTypeByteValues, responseTypeByteValues).any { it.contentEquals(type) }

            // Checks run in this order, so a header with several faults reports only the first
            // one.
            if (!hasValidIdVersionCombination) throw STLParser.Error.InvalidProtocolName
            if (!hasValidVersion) throw STLParser.Error.InvalidMessageVersion
            if (!hasValidPayloadLength) throw STLParser.Error.InvalidPayloadLength
            if (!hasValidRequestResponseType) throw STLParser.Error.InvalidRequestResponseType
        }

        val version: Byte
        private val type: ByteArray
        private val deviceProtocolId: Byte
        private val deviceProtocolVersion: Byte
        private val hasValidIdVersionCombination: Boolean
        private val hasValidVersion: Boolean
        private val hasValidPayloadLength: Boolean
        private val hasValidRequestResponseType: Boolean

        val content: ByteArray

        fun getType() = type

        fun getDeviceProtocolId(): Byte = deviceProtocolId

        /**
         * Only the BDRPLATFORM id can give CANIP20 or CANIP18. Every other id, and BDRPLATFORM
         * with any other version, gives LEGACY.
         */
        val messageType: MessageType
            get() = if (deviceProtocolId == Protocol.BDRPLATFORM.stlValue) {
                when (deviceProtocolVersion) {
                    MessageType.CANIP20.stlValue -> MessageType.CANIP20
                    MessageType.CANIP18.stlValue -> MessageType.CANIP18
                    else -> MessageType.LEGACY
                }
            } else {
                MessageType.LEGACY
            }

        /**
         * STLMessage compares this value with the actual payload size.
         */
        val payloadLength: Int

        companion object {
            private val defaultVersionByteValue = 0x01.toByte()
            private val responseTypeByteValues = byteArrayOf(1, 0)
            private val requestTypeByteValues = byteArrayOf(0, 1)
        }
    }
}
