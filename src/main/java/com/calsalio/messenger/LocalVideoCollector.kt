/*
 * Copies each emitted local video flag into the handler's isLocalVideoOn, replacing the previous
 * value.
 */
package com.calsalio.messenger

import kotlinx.coroutines.flow.FlowCollector

class LocalVideoCollector(private val handler: CallHandler) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        handler.isLocalVideoOn = value
    }
}
