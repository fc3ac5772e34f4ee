/*
 * Emits transform of the latest values of all flows on each update, starting once every source has
 * produced a value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ixlavik.fitting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

class CombineToPropertyFlow(private val flows: Array<out Flow<Any?>>,
                            private val transform: (Array<Any?>) -> Any?) : Flow<Any?> {
  override suspend fun collect(collector: FlowCollector<Any?>) {
    collector.combineInternal(
        flows,
        CombineToPropertyArrayFactory(flows)
    ) {
      // Array positions follow the order of flows.
      collector.emit(transform(it))
    }
  }
}
