package com.calsalio.messenger

import kotlinx.coroutines.flow.FlowCollector
import network.VideoQuality

/**
 * Copies each emitted quality into the handler, overwriting the previous value.
 */
internal class VideoQualityCollector(
    private val handler: CallHandler,
) : FlowCollector<VideoQuality> {
    override suspend fun emit(value: VideoQuality) {
        handler.videoQuality = value
    }
}
