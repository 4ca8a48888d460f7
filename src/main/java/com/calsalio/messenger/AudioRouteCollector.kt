/*
 * Stores each emitted audio route on the handler, overwriting audioRoute so it holds the most
 * recent route.
 */
package com.calsalio.messenger

import kotlinx.coroutines.flow.FlowCollector
import network.CallManager

class AudioRouteCollector(private val handler: CallHandler) :
    FlowCollector<CallManager.AudioRoute> {
    override suspend fun emit(value: CallManager.AudioRoute) {
        handler.audioRoute = value
    }
}
