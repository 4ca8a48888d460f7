/*
 * Sets the given SendMessage on the RPC builder and returns sendRpc's Boolean result.
 */
package network

import fury.v3.Fury3

suspend fun NetworkClient.sendMessageRpc(msg: Fury3.SendMessage): Boolean = sendRpc { sendMessage = msg }
