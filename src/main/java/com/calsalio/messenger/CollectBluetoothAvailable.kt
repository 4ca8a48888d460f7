/*
 * Suspends while collecting the Bluetooth availability flow, passing each flag to the handler via
 * BluetoothAvailableCollector.
 */
package com.calsalio.messenger

import network.NetworkClient

suspend fun collectBluetoothAvailable(service: NetworkClient, handler: CallHandler) {
    service.callManager.isBluetoothAvailableFlow.collect(BluetoothAvailableCollector(handler))
}
