/*
 * Suspends for as long as the client's keepAliveLoop runs, then returns.
 */
package network

suspend fun NetworkClient.runKeepAlive() {
    keepAliveLoop()
}
