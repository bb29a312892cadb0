package nl.peldevel.ble

import kotlin.experimental.inv

/**
 * Answers the gateway's 8-byte unlock challenge.
 *
 * The gateway's own key derivation is not part of this code base. This is the plainest stand-in:
 * the answer is the challenge with every bit inverted. The Bluetooth gateway stand-in in stubs/
 * checks the answer the same way.
 */
object AuthorizationRequest {

    fun computeKey(challenge: ByteArray): ByteArray = ByteArray(challenge.size) { challenge[it].inv() }
}
