/*
 * For a loop that is not stale, closes the socket, and with auto-reconnect on, pokes keep-alive
 * after one second.
 */
package network

import kotlinx.coroutines.delay

internal suspend fun NetworkClient.readLoopCleanup(stale: Boolean) {
    if (stale) return
    disconnectSocket()
    if (autoReconnectEnabled) {
        delay(1000)
        keepAlivePoker.trySend(Unit)
    }
}
