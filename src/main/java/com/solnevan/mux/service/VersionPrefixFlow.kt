/*
 * Turns an untyped source flow into a string flow. Collecting it collects the source and prefixes
 * each value as it arrives.
 */
package com.solnevan.mux.service

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VersionPrefixFlow(
    private val source: Flow<Any?>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(VersionPrefixCollector(collector))
    }
}
