package com.calsalio.messenger

import kotlinx.coroutines.flow.FlowCollector

internal class VideoErrorCollector(
    private val handler: CallHandler,
) : FlowCollector<String> {
    /**
     * Each error also turns local video off, so the error and the off state are always set
     * together.
     */
    override suspend fun emit(value: String) {
        handler.videoError = value
        handler.isLocalVideoOn = false
    }
}
