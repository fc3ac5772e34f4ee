// combineInternal is internal to kotlinx.coroutines
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ixlavik.fitting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

/**
 * A Flow that applies transform to the latest values of every flow in flowArray and emits each
 * result.
 */
class CombineInlinedFlow(
    private val flowArray: Array<Flow<Any?>>,
    private val transform: (Array<Any?>) -> Any?
) : Flow<Any?> {

    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Each array is sized to flowArray, so index i matches flowArray[i]. The lambda forwards
        // transform's output to collector through emit.
        collector.combineInternal(
            flows = flowArray,
            arrayFactory = { arrayOfNulls<Any?>(flowArray.size) },
            transform = { values -> emit(transform(values)) }
        )
    }
}
