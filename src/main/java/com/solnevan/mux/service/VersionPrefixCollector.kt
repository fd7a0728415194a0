/*
 * Passes each upstream value on to the next collector as a string, after adding a fixed prefix.
 */
package com.solnevan.mux.service

import kotlinx.coroutines.flow.FlowCollector

class VersionPrefixCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // The cast throws on null or on any value that is not a String, so the upstream must emit
        // only strings.
        collector.emit("\u7248\u672c 1.0.0 / " + (value as String))
    }
}
