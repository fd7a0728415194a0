package com.solnevan.mux.service

import com.solnevan.mux.model.MuxInstanceState
import kotlinx.coroutines.delay

internal suspend fun MuxInstance.restartAfterKill(generation: Long, exitGeneration: Long) {
    delay(MuxInstance.RESTART_DELAY_MS)
    // Skip the restart if the process was replaced or exited again while waiting
    if (generation != processGeneration || exitGeneration != host.exitGeneration) return
    // Only a card that is still enabled and still in Error restarts after the wait.
    if (state == MuxInstanceState.Error && isCardEnabled) {
        start()
    }
}
