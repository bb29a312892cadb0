/*
 * Converts messages between the STL format and the segmented BLE format, and lists the
 * characteristics that are used. Outgoing STL bytes go through STLParser, then through
 * SegmentedData splitting into a SendMessage for the Transparent request characteristic. Incoming
 * notifications are joined by SegmentedData until a final segment arrives, then converted back by
 * STLParser. Each failure is logged through Timber and turned into null or an empty array, and no
 * exception reaches the caller.
 */
package nl.peldevel.bleparserlibrary

import nl.peldevel.bleparserlibrary.ble.BLEProtocol
import nl.peldevel.bleparserlibrary.ble.SegmentedData
import nl.peldevel.bleparserlibrary.protocol.stl.STLParser
import timber.log.Timber

class ParserLibrary {

    /**
     * Builds a new list on every access. The UUIDs repeat the BLEProtocol constants as literals,
     * so a change to one must also be made to the other.
     */
    val characteristicList: List<Characteristic>
        get() {
            return mutableListOf(
                Characteristic(BLEProtocol.Transparent, "496B1B03-CEBC-4D59-9C32-14EA88C266F9", write = true),
                Characteristic(BLEProtocol.Transparent, "AB9AF948-FB86-492D-820D-BDEA2DCB7ECF", notify = true),
                Characteristic(BLEProtocol.Transparent, "CFF32957-5279-4075-BF3D-8E583D418C0D", write = true, notify = true),
                Characteristic(BLEProtocol.Event,       "5B5DCF8D-57F0-455E-B88E-E8E080031032", notify = true),
                Characteristic(BLEProtocol.Unlock,      "94E54DC4-F69A-4C0C-8A6F-CC8F3135C665", write = true),
                Characteristic(BLEProtocol.Unlock,      "69092300-A182-4FEA-803B-24ADA406DA8A", notify = true),
                Characteristic(BLEProtocol.Unlock,      "F1CA5AEB-02CD-44A8-972B-44B6E7250D0B", write = true),
                Characteristic(BLEProtocol.Unlock,      "E2C47825-6DFF-4D79-B74A-5BDC4F4661CF", notify = true),
                Characteristic(BLEProtocol.Versions,    "A74A724B-0C9D-4731-9DF6-096714C6689E", read = true),
                Characteristic(BLEProtocol.Versions,    "03AF035D-4EB8-40EC-80F7-CC83DC7E9971", read = true),
                Characteristic(BLEProtocol.Versions,    "DFA85876-E12C-4B41-8C85-8B5D36C17737", read = true))
        }

    /**
     * Returns null when the conversion throws.
     */
    fun parseSTLMessage(message: ByteArray): SendMessage? {
        try {
            val convertedMessage = STLParser.convertSTLMessage(message)
            // The receive buffer is cleared only after the conversion has succeeded, so a rejected
            // message leaves any partly received response intact.
            SegmentedData.newRequest()
            return SendMessage(BLEProtocol.Transparent.REQUEST, SegmentedData.splitMessageInSegments(convertedMessage))

        } catch (e: STLParser.Error.InvalidMessageVersion) {
            Timber.e("Error while parsing STL message: invalid message version. Message discarded.")

        } catch (e: STLParser.Error.InvalidProtocolName) {
            Timber.e("Error while parsing STL message: invalid protocol name. Message discarded.")

        } catch (e: STLParser.Error.InvalidPayloadLength) {
            Timber.e("Error while parsing STL message: invalid payload length. Message discarded.")

        } catch (e: STLParser.Error.InvalidRequestResponseType) {
            Timber.e("Error while parsing STL message: invalid request/response type bytes. Message discarded.")

        } catch (e: STLParser.Error.InvalidMessageType) {
            Timber.e("Error while parsing STL message: invalid message type. Message discarded.")

        } catch (e: Exception) {
            Timber.e("Error while parsing STL message: ${e.localizedMessage}. Message discarded.")
        }
        return null
    }

    /**
     * The caller should pass each incoming notification in the order it arrived. The result is
     * empty while a message is still incomplete, when the joined message is too short, or when the
     * conversion fails, and the caller cannot tell these cases apart.
     */
    fun parseBLEMessage(message: ByteArray): ByteArray {
        val formedMessage = SegmentedData.formSegmentsIntoMessage(message)
        formedMessage?.let {
            try {
                // Because let is inline, this return leaves parseBLEMessage itself.
                return STLParser.convertBLEMessage(it)

            } catch (e: STLParser.Error.InvalidProtocolName) {
                Timber.e("Error while parsing BLE message: invalid protocol name. Message discarded.")

            } catch (e: Exception) {
                Timber.e("Error while parsing BLE message: ${e.localizedMessage}. Message discarded.")
            }
        }
        return byteArrayOf()
    }

    /**
     * Prints once for each instance that is created, and each BLEParserLibrary creates one.
     */
    init {
        println("BleParserLibrary version: 1.0.0")
    }
}
