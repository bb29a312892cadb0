package nl.peldevel.bleparserlibrary.protocol.stl

enum class Protocol {
    PELDEVEL,
    AVANTA,
    MCBA,
    SIEMENSBSB,
    BERTELLI,
    BDRPLATFORM,
    LMU;

    /*
     * Value which is used to identify the protocol in the STL protocol.
     */
    val stlValue
        get() = when(this) {
            PELDEVEL -> 1
            AVANTA -> 2
            MCBA -> 3
            SIEMENSBSB -> 4
            BERTELLI -> 5
            BDRPLATFORM -> 6
            LMU -> 7
        }.toByte()

    /*
     * Value used to identify the protocol in the BLE protocol.
     */
    val bleValue: Byte?
        get() = when(this) {
            PELDEVEL -> 1
            AVANTA -> 2
            MCBA -> 3
            SIEMENSBSB -> 4
            BERTELLI -> 5
            // BDRPLATFORM has no BLE value, so LMU is 6 here while its STL value is 7.
            LMU -> 6
            else -> null
        }

    /**
     * Both lookups scan every value and throw InvalidProtocolName when nothing matches, never
     * returning null; fromBLE can never yield BDRPLATFORM.
     */
    companion object {
        /**
         * Converts the given BLE protocol value to the Protocol representation.
         *
         * value The BLE protocol value which needs to be converted.
         * return The converted Protocol representation based on the BLE protocol value.
         */
        fun fromBLE(value: Byte): Protocol =
                values().find { it.bleValue == value } ?: throw STLParser.Error.InvalidProtocolName

        /**
         * Converts the given STL protocol value to the Protocol representation.
         *
         * value The STL protocol value which needs to be converted.
         * return The converted Protocol representation based on the STL protocol.
         */
        fun fromSTL(value: Byte): Protocol =
                values().find { it.stlValue == value } ?: throw STLParser.Error.InvalidProtocolName
    }
}
