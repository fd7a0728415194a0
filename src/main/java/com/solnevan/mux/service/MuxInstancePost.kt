/*
 * Runs the given action only when the passed generation still equals processGeneration.
 */
package com.solnevan.mux.service

private suspend fun MuxInstance.runIfCurrentGeneration(generation: Long, action: () -> Unit) {
    // A mismatched generation drops the action without running it.
    if (generation == processGeneration) {
        action()
    }
}
