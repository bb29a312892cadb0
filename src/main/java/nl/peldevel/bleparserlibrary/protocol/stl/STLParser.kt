package nl.peldevel.bleparserlibrary.protocol.stl

import nl.peldevel.bleparserlibrary.protocol.stl.protocol.BLEMessage
import nl.peldevel.bleparserlibrary.protocol.stl.protocol.STLMessage
import timber.log.Timber

/**
 * Converts messages between the BLE and STL protocols.
 * These messages can be simply created and parsed using [BLEMessage] and [STLMessage].
 */
object STLParser {
    /**
     * Converts the given [message] to [STLMessage] and returns the parsed [ByteArray].
     *
     * Can throw an [Error].
     *
     * @see BLEMessage
     * @see STLMessage
     *
     * @param message The [ByteArray] which needs to be converted to [STLMessage].
     * @return The converted [STLMessage] [ByteArray].
     */
    fun convertBLEMessage(message: ByteArray): ByteArray = BLEMessage(message).toSTL().content

    /**
     * Converts the given [message] to [BLEMessage] and returns the parsed [ByteArray].
     *
     * Can throw an [Error].
     *
     * @see BLEMessage
     * @see STLMessage
     *
     * @param message The [ByteArray] which needs to be converted to [BLEMessage].
     * @return The converted [BLEMessage] [ByteArray].
     */
    fun convertSTLMessage(message: ByteArray): ByteArray = STLMessage(message).toBLE().content

    /**
     * Each error is a singleton object, so this init block runs once, when that object is first
     * used. The message is logged then, not on every throw, and the stack trace is that of first
     * use.
     */
    sealed class Error private constructor(message: String) : Exception(message) {
        init {
            Timber.e(localizedMessage)
        }

        /**
         * Also thrown by BLEMessage for an unknown payload id or a bad payload and protocol
         * pairing.
         */
        object InvalidProtocolName :
            Error("Invalid STLMessage.Protocol")

        object InvalidMessageVersion :
            Error("Invalid message version")

        object InvalidPayloadLength :
            Error("Invalid payload length")

        object InvalidRequestResponseType :
            Error("Invalid request response type")

        object InvalidMessageType :
            Error("Invalid STLMessage.Type")
    }
}
