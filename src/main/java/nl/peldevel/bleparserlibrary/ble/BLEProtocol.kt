/*
 * Groups the service UUIDs and their characteristic UUIDs into one fixed set of protocol objects.
 */
package nl.peldevel.bleparserlibrary.ble

/**
 * The private constructor and the sealed class allow only the four nested objects as instances.
 * serviceUuid is internal, so code outside the module reaches it only through Characteristic.
 */
sealed class BLEProtocol private constructor(internal val serviceUuid: String) {

    object Transparent : BLEProtocol("F8FC98E4-5919-4A5C-852E-DFE04AD383C0") {
        internal const val ERROR_MANAGEMENT = "CFF32957-5279-4075-BF3D-8E583D418C0D"
        /**
         * ParserLibrary sends outgoing segments to this characteristic.
         */
        internal const val REQUEST = "496B1B03-CEBC-4D59-9C32-14EA88C266F9"
        internal const val RESPONSE = "AB9AF948-FB86-492D-820D-BDEA2DCB7ECF"
    }

    object Event : BLEProtocol("86A38A67-DEDE-4A85-A116-C8AC36BF3CB2") {
        internal const val EVENT = "5B5DCF8D-57F0-455E-B88E-E8E080031032"
    }

    object Unlock : BLEProtocol("6A37B97E-779D-457F-8182-EDF334EDD01F") {
        internal const val IDENTIFICATION_INFO_REQUEST = "94E54DC4-F69A-4C0C-8A6F-CC8F3135C665"
        internal const val IDENTIFICATION_INFO_RESPONSE = "69092300-A182-4FEA-803B-24ADA406DA8A"
        internal const val UNLOCK_REQUEST = "F1CA5AEB-02CD-44A8-972B-44B6E7250D0B"
        internal const val UNLOCK_RESPONSE = "E2C47825-6DFF-4D79-B74A-5BDC4F4661CF"
    }

    object Versions : BLEProtocol("FF8BB5B1-BD43-4353-A671-D440FA48E5B4") {
        internal const val BLE_PROTOCOL = "A74A724B-0C9D-4731-9DF6-096714C6689E"
        internal const val BLE_SOFTWARE_VERSION = "DFA85876-E12C-4B41-8C85-8B5D36C17737"
        internal const val RUB_PROTOCOL = "03AF035D-4EB8-40EC-80F7-CC83DC7E9971"
    }
}
