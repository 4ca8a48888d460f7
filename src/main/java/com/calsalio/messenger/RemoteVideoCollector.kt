/*
 * Copies each emitted remote video flag into the handler's isRemoteVideoOn, replacing the previous
 * value.
 */
package com.calsalio.messenger

import kotlinx.coroutines.flow.FlowCollector

class RemoteVideoCollector(private val handler: CallHandler) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        handler.isRemoteVideoOn = value
    }
}
