package com.calsalio.messenger

import kotlinx.coroutines.flow.FlowCollector

/**
 * Splits each emitted (width, height) pair into the handler's two fields.
 */
internal class RemoteVideoSizeCollector(
    private val handler: CallHandler,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (w, h) = value
        // The two fields are set one after the other, so a reader in between can see a new width
        // with the old height.
        handler.remoteVideoWidth = w
        handler.remoteVideoHeight = h
    }
}
