/*
 * Emits the sum of the latest Int from every flow whenever one emits, using the coroutines
 * library's internal combineInternal, which the file-level suppression makes callable.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ixlavik.fitting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

internal class SumOfIntCombineFlow(
    private val flowArray: Array<out Flow<Int>>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        collector.combineInternal(
            flowArray,
            IntArrayFactory(flowArray),
            { emit(it.sum()) },
        )
    }
}
