/*
 * Emits 0L on the shared NetworkClient.syncEvent stream.
 */
package network

suspend fun resetChatSyncTransportState() {
    NetworkClient.syncEvent.emit(0L)
}
