/*
 * Suspends collecting p2pModeFlow, mirroring each emitted mode flag into the handler's isP2P.
 */
package com.calsalio.messenger

import network.NetworkClient

suspend fun collectP2pMode(service: NetworkClient, handler: CallHandler) {
    service.callManager.p2pModeFlow.collect(P2pModeCollector(handler))
}
