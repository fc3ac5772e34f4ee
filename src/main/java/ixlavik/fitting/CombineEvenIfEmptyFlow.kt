// combineInternal is internal to kotlinx.coroutines
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ixlavik.fitting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

/**
 * Emits the result of transform for each combined set of latest values taken from flowArray.
 */
class CombineEvenIfEmptyFlow(
    private val flowArray: Array<Flow<Any?>>,
    private val transform: (Array<Any?>) -> Any?
) : Flow<Any?> {

    override suspend fun collect(collector: FlowCollector<Any?>) {
        // combineInternal passes the array to transform with slot i holding the latest value of
        // flowArray[i], and the lambda emits the mapped value to collector.
        collector.combineInternal(
            flows = flowArray,
            arrayFactory = { arrayOfNulls<Any?>(flowArray.size) },
            transform = { values -> emit(transform(values)) }
        )
    }
}
