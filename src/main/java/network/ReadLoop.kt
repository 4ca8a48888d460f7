/*
 * Reads messages from the client's connection until the coroutine is cancelled, the socket
 * disconnects, a read returns null or the client's connection epoch changes. Each message is
 * parsed as a Fury3 envelope. Pings are answered, a matching pong clears the pending ping, and
 * other bodies are offered to the incoming packet channel without suspending. A stop reason is
 * tracked through the loop and its exception handlers. It is then logged, and cleanup runs
 * non-cancellably.
 */
package network

import fury.v3.Fury3
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * epoch ties this loop to one connection. Once client.connEpoch moves on, the loop exits and its
 * cleanup leaves the newer connection alone.
 */
suspend fun CoroutineScope.readLoop(client: NetworkClient, epoch: Int) {
    var stopReason = "loop_exit"
    try {
        Log.d("NetworkService", "Starting Secure ReadLoop... epoch=$epoch")

        while (isActive && client.netLayer.isConnected() && epoch == client.connEpoch) {
            val data = client.netLayer.readMessage()
            if (data == null) {
                // A null read after the epoch has changed is put down to the replaced connection,
                // not the socket.
                stopReason = if (epoch != client.connEpoch) "stale_epoch" else "read_null"
                break
            }

            val env = try {
                Fury3.Envelope.parseFrom(data)
            } catch (e: Exception) {
                Log.e("NetworkService", "protobuf parse error: ${e.message}")
                client.logToServer("protobuf Error in readLoop: ${e.message}")
                continue //  НЕ прерываем весь цикл, а только текущий пакет
            }

            when (env.bodyCase) {
                Fury3.Envelope.BodyCase.PING -> {
                    client.noteServerInterval(env.ping.intervalSec)
                    client.replyServerPing(env.ping.seq)
                }
                Fury3.Envelope.BodyCase.PONG -> {
                    // Only a pong echoing the outstanding seq clears the wait and updates the
                    // interval. Other pongs are ignored.
                    if (env.pong.seq == client.waitingPingSeq) {
                        client.waitingPingSeq = 0
                        client.noteServerInterval(env.pong.intervalSec)
                    }
                }
                else -> client.incomingPacketChannel.trySend(env)
            }
        }
        // Cancellation is checked before a stale epoch, and a stale epoch before a disconnect. If
        // none holds, "loop_exit" stays.
        if (!isActive) stopReason = "cancelled"
        else if (epoch != client.connEpoch) stopReason = "stale_epoch"
        else if (!client.netLayer.isConnected()) stopReason = "disconnected"
    } catch (e: IOException) {
        stopReason = "io:${e.message}"
        Log.d("NetworkService", "Network closed: ${e.message}")
    } catch (e: Exception) {
        stopReason = "ex:${e.javaClass.simpleName}:${e.message}"
        // After cancellation the error is not reported to the server.
        if (isActive) {
            client.logToServer("readLoop Error [${e.javaClass.simpleName}]: ${e.message}\n${e.stackTraceToString()}")
        }
    } finally {
        client.logReadLoopStop(epoch, stopReason)
    }
}

private suspend fun NetworkClient.logReadLoopStop(epoch: Int, stopReason: String) {
    val stale = epoch != connEpoch
    Log.d("NetworkService", "Secure readLoop STOP reason=$stopReason epoch=$epoch current=$connEpoch stale=$stale sync=$syncInProgress")
    // NonCancellable lets the cleanup's delay and disconnect finish even when this coroutine was
    // cancelled.
    withContext(NonCancellable) { readLoopCleanup(stale) }
}
