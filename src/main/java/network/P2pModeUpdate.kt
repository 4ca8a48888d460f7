/*
 * Publishes whether the call runs peer-to-peer by emitting onto p2pModeFlow.
 */
package network

internal suspend fun CallManager.emitP2pMode(isP2P: Boolean) {
    p2pModeFlow.emit(isP2P)
}
