/*
 * Starts the client's packet processor through a plain, non-suspending extension call.
 */
package network

fun NetworkClient.runPacketProcessor() {
    startPacketProcessor()
}
