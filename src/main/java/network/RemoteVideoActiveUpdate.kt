/*
 * Publishes whether remote video is active by emitting onto remoteVideoActiveFlow.
 */
package network

internal suspend fun CallManager.emitRemoteVideoActive(active: Boolean) {
    remoteVideoActiveFlow.emit(active)
}
