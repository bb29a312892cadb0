/*
 * Common contract for a protocol message that exposes its encoded bytes.
 */
package nl.peldevel.bleparserlibrary.protocol.stl

interface ProtocolMessage {
    val content: ByteArray
}
