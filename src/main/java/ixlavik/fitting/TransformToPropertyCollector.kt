package ixlavik.fitting

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes each value through transform before emitting it downstream as Any.
 */
class TransformToPropertyCollector<T>(
    private val downstream: FlowCollector<Any>,
    private val transform: (T) -> Any
) : FlowCollector<T> {
    override suspend fun emit(value: T) = downstream.emit(transform(value))
}
