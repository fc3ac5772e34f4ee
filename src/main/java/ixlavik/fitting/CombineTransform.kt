/*
 * Spreads six array slots into the arguments of transform and emits the result.
 */
package ixlavik.fitting

import kotlinx.coroutines.flow.FlowCollector

/**
 * values must hold at least six elements, or the indexing throws.
 */
private suspend fun FlowCollector<Any?>.combineTransform(
    values: Array<Any?>,
    transform: (Any?, Any?, Any?, Any?, Any?, Any?) -> Any?
) = emit(
    transform(values[0], values[1], values[2], values[3], values[4], values[5])
)
