package com.calsalio.messenger

import network.NetworkClient

internal class CollectRemoteVideoSize(
    private val service: NetworkClient,
    private val handler: CallHandler,
) {
    suspend fun collect() {
        // Suspends until the flow completes or the calling coroutine is cancelled.
        service.callManager.remoteVideoSizeFlow.collect(RemoteVideoSizeCollector(handler))
    }
}
