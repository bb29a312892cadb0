/*
 * Models a BLE frame (payload id, optional protocol byte, payload) and converts it to an STL
 * message. The secondary constructor splits raw bytes by their first byte, and init rejects bad id
 * and protocol pairs, so toSTL can rely on them.
 */
package nl.peldevel.bleparserlibrary.protocol.stl.protocol

import nl.peldevel.bleparserlibrary.protocol.stl.MessageType
import nl.peldevel.bleparserlibrary.protocol.stl.MessageType.CANIP20
import nl.peldevel.bleparserlibrary.protocol.stl.MessageType.LEGACY
import nl.peldevel.bleparserlibrary.protocol.stl.Protocol
import nl.peldevel.bleparserlibrary.protocol.stl.Protocol.BDRPLATFORM
import nl.peldevel.bleparserlibrary.protocol.stl.ProtocolMessage
import nl.peldevel.bleparserlibrary.protocol.stl.STLParser

class BLEMessage(
    private val payloadId: Byte,
    private val protocolId: Byte? = null,
    private val payload: ByteArray
) : ProtocolMessage {

    /**
     * Encoded form is the id, then the protocol byte only when present, then the payload.
     */
    override val content: ByteArray =
        protocolId?.let { byteArrayOf(payloadId, it, *payload) } ?: byteArrayOf(payloadId, *payload)

    /**
     * Any id other than 1 counts as LEGACY here; init then rejects ids other than 2.
     */
    val type: MessageType = if (payloadId == CANIP20.bleValue) CANIP20 else LEGACY

    // Big-endian 4-byte length of the payload.
    private val payloadLength: ByteArray = ByteArray(4).apply {
        // toByte keeps only the low eight bits, so a 300-byte payload gives 0, 0, 1, 44.
        this[3] = (payload.size and 0xffff).toByte()
        this[2] = (payload.size ushr 8 and 0xffff).toByte()
        this[1] = (payload.size ushr 16 and 0xffff).toByte()
        this[0] = (payload.size ushr 24 and 0xffff).toByte()
    }

    /**
     * CANIP20 must carry no protocol byte; LEGACY needs id 2 and a protocol byte that some
     * Protocol uses as its BLE value.
     */
    private val hasValidPayloadProtocolCombination: Boolean = when(type) {
        CANIP20 -> payloadId == CANIP20.bleValue && protocolId == null
        LEGACY -> payloadId == LEGACY.bleValue && protocolId != null && Protocol.values().any { it.bleValue == protocolId }
        else -> false
    }

    init {
        require(hasValidPayloadProtocolCombination) {
            throw STLParser.Error.InvalidProtocolName
        }
    }

    /**
     * An empty array, or a LEGACY array under two bytes, fails on indexing before any protocol
     * check.
     */
    constructor(message: ByteArray) : this(
        message[0],
        // For the legacy type the protocolId is the second byte.
        if (message[0] == LEGACY.bleValue) message[1] else null,
        when(message[0]) {
            // For the CANIP20 type the payloadId contains the type.
            CANIP20.bleValue -> message.sliceArray(1 until message.size)
            // For the legacy type the payloadId is the type, followed by the protocolId.
            LEGACY.bleValue -> message.sliceArray(2 until message.size)
            else -> throw STLParser.Error.InvalidProtocolName
        }
    )

    /**
     * Converts this message to its [STLMessage] representation.
     */
    fun toSTL(): STLMessage = when (type) {
        CANIP20 -> STLMessage(STLMessage.Header(BDRPLATFORM.stlValue, CANIP20.stlValue, payloadLength), payload)
        // init guarantees a protocol byte here; fromBLE remaps it, e.g. BLE 6 (LMU) becomes STL 7.
        LEGACY -> STLMessage(STLMessage.Header(Protocol.fromBLE(protocolId!!).stlValue, LEGACY.stlValue, payloadLength), payload)
        else -> throw STLParser.Error.InvalidMessageType
    }
}
