/*
 * Suspends collecting remoteVideoActiveFlow, mirroring each emitted flag into the handler's
 * isRemoteVideoOn.
 */
package com.calsalio.messenger

import network.NetworkClient

suspend fun collectRemoteVideo(service: NetworkClient, handler: CallHandler) {
    service.callManager.remoteVideoActiveFlow.collect(RemoteVideoCollector(handler))
}
