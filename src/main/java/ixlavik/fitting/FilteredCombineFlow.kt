/*
 * Emits the items whose paired boolean flow's latest value is true, on every update once each flow
 * has produced a value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ixlavik.fitting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

class FilteredCombineFlow<T>(
  private val flows: Array<out Flow<Boolean>>,
  private val items: Iterable<T>
) : Flow<List<T>> {
  override suspend fun collect(collector: FlowCollector<List<T>>) {
    collector.combineInternal(
      flows,
      { arrayOfNulls<Boolean?>(flows.size) }
    ) {
      // Item i pairs with flows[i], so latest values [true, false] over items [a, b] emit [a].
      collector.emit(
        items.filterIndexedTo(ArrayList()) { index, _ ->
          it[index]
        }
      )
    }
  }
}
