package nl.peldevel.bleparserlibrary

/**
 * The segments in messages must be written to characteristicUuid in list order.
 */
class SendMessage(val characteristicUuid: String, val messages: List<ByteArray>)
