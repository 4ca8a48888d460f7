/*
 * Bundles a server address, two ports and a mutable in-use flag.
 */
package network

data class ServerUrl(
    val SERVER_IP: String ="",
    val SERVER_PORT: Int    = 123,
    val AUDIO_PORT: Int =3478,
    var isUsed: Boolean = false,
)
