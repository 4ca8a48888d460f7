/*
 * Copies each emitted peer-to-peer mode flag into the handler's isP2P, replacing the previous
 * value.
 */
package com.calsalio.messenger

import kotlinx.coroutines.flow.FlowCollector

class P2pModeCollector(private val handler: CallHandler) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        handler.isP2P = value
    }
}
