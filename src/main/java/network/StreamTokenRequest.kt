/*
 * Passes the name, upload flag and callback to requestStreamToken and returns its nullable token.
 */
package network

suspend fun NetworkClient.streamTokenRequest(name: String, upload: Boolean, before: (Long) -> Unit): Long? = requestStreamToken(name, upload, before)
