/*
 * Suspends collecting the local video flag flow, mirroring each value into the handler.
 */
package com.calsalio.messenger

import network.NetworkClient

suspend fun collectLocalVideo(service: NetworkClient, handler: CallHandler) {
    service.callManager.localVideoEnabledFlow.collect(LocalVideoCollector(handler))
}
