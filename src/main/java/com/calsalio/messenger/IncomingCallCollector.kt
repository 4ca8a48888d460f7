/*
 * Takes an incoming call only when the handler is idle: it records the packet and caller, loads
 * contact info, then sets INCOMING and shows the call UI.
 */
package com.calsalio.messenger

import fury.v3.Fury3
import kotlinx.coroutines.flow.FlowCollector

class IncomingCallCollector(private val handler: CallHandler) :
    FlowCollector<Fury3.CallIncoming> {
    override suspend fun emit(packet: Fury3.CallIncoming) {
        // A packet that arrives in any state other than IDLE is ignored, leaving the current call
        // untouched.
        if (handler.currentCallState == "IDLE") {
            handler.incomingCall = packet
            handler.callTarget = packet.caller
            handler.loadCallContactInfo(handler.callTarget)
            handler.currentCallState = "INCOMING"
            handler.isCallUiShown = true
        }
    }
}
