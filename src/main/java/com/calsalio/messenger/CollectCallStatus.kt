/*
 * Feeds callStatusFlow into a CallStatusCollector that also gets the service for started calls.
 */
package com.calsalio.messenger

import network.NetworkClient

suspend fun collectCallStatus(service: NetworkClient, handler: CallHandler) {
    service.callManager.callStatusFlow.collect(CallStatusCollector(handler, service))
}
