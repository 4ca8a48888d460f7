package com.calsalio.messenger

import kotlinx.coroutines.flow.FlowCollector
import network.NetworkClient

/**
 * Maps status strings to handler actions; any unrecognised status is ignored.
 */
class CallStatusCollector(
    private val handler: CallHandler,
    private val service: NetworkClient
) : FlowCollector<String> {
    override suspend fun emit(status: String) {
        if (status.startsWith("STARTED_")) {
            // The call id follows the prefix; a missing or malformed id becomes 0
            val id = status.split("_").getOrNull(1)?.toLongOrNull() ?: 0L
            handler.handleCallStarted(service, id)
        } else if (status == "RINGING") {
            handler.currentCallState = "RINGING"
        } else if (status == "ENDED" || status == "OFFLINE") {
            // An active call shows ENDING... before its state is reset; when already idle, state is
            // only reset.
            if (handler.currentCallState != "IDLE") {
                handler.showEndingAndClose()
            } else {
                handler.forceResetCallState()
            }
        }
    }
}
