/*
 * Suspends collecting incomingCallFlow, handing each incoming call packet to IncomingCallCollector
 * for filtering.
 */
package com.calsalio.messenger

import network.NetworkClient

suspend fun collectIncomingCalls(service: NetworkClient, handler: CallHandler) {
    service.callManager.incomingCallFlow.collect(IncomingCallCollector(handler))
}
