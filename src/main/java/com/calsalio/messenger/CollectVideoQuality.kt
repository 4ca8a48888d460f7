package com.calsalio.messenger

import network.NetworkClient

internal class CollectVideoQuality(
    private val service: NetworkClient,
    private val handler: CallHandler,
) {
    suspend fun collect() {
        // Suspends until the flow completes or the calling coroutine is cancelled.
        service.callManager.videoQualityFlow.collect(VideoQualityCollector(handler))
    }
}
