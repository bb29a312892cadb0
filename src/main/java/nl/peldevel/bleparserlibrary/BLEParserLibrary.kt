/*
 * A public facade that forwards the characteristic list and both parse calls to its own
 * ParserLibrary.
 */
package nl.peldevel.bleparserlibrary

class BLEParserLibrary {

    /**
     * Each facade has its own parser, but all of them share the SegmentedData reassembly state.
     */
    private val library: ParserLibrary = ParserLibrary()

    val characteristicList: List<Characteristic>
        get() {
            return library.characteristicList
        }

    fun parseSTLMessage(message: ByteArray) = library.parseSTLMessage(message)

    fun parseBLEMessage(message: ByteArray) = library.parseBLEMessage(message)
}
