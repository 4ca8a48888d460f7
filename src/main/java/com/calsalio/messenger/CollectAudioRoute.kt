/*
 * Suspends while collecting currentRoute, forwarding every route to the handler through
 * AudioRouteCollector.
 */
package com.calsalio.messenger

import network.NetworkClient

suspend fun collectAudioRoute(service: NetworkClient, handler: CallHandler) {
    service.callManager.currentRoute.collect(AudioRouteCollector(handler))
}
