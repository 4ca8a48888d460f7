package com.calsalio.messenger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import network.CallVideoTextures

internal class PresentTickLoop(
    private val handler: CallHandler,
) {
    suspend fun run(scope: CoroutineScope) {
        // -1 differs from any other generation, so the first pass bumps the tick unless both
        // generations are -1.
        var lastRemote = -1
        var lastLocal = -1
        while (scope.isActive) {
            val remote = CallVideoTextures.remoteGeneration
            val local = CallVideoTextures.localGeneration
            if (remote != lastRemote || local != lastLocal) {
                lastRemote = remote
                lastLocal = local
                // Several generation changes between two polls still produce only one tick.
                handler.videoPresentTick++
            }
            // A 16 ms poll gives about 60 checks per second.
            delay(16L)
        }
    }
}
