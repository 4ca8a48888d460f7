/*
 * Writes each emitted Bluetooth availability flag to the handler, so the newest value replaces the
 * earlier one.
 */
package com.calsalio.messenger

import kotlinx.coroutines.flow.FlowCollector

class BluetoothAvailableCollector(private val handler: CallHandler) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        handler.isBluetoothAvailable = value
    }
}
