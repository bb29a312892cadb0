package nl.peldevel.bleparserlibrary.protocol.stl

enum class MessageType {
    CANIP18,
    CANIP20,
    LEGACY;

    /*
     * Value which is used to identify the type in the STL protocol.
     */
    val stlValue: Byte
        get() = when (this) {
            // CANIP18 and LEGACY share STL value 0, so this value alone cannot tell them apart.
            CANIP18 -> 0
            CANIP20 -> 1
            LEGACY -> 0
        }

    /*
     * Value used to identify the type in the BLE protocol.
     */
    val bleValue: Byte?
        get() = when(this) {
            CANIP20 -> 1
            LEGACY -> 2
            else -> null
        }
}
