package ixlavik.fitting

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each value to downstream after mapping it through transform.
 */
class MappingCollector<T>(
  private val downstream: FlowCollector<Any?>,
  private val transform: (T) -> Any?
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // Suspends until downstream has handled the mapped value.
    downstream.emit(transform(value))
  }
}
