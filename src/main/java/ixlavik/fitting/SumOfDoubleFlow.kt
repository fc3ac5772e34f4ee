/*
 * Tracks several double flows and emits the total of their latest values on every update after all
 * have emitted.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ixlavik.fitting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

class SumOfDoubleFlow(
  private val flows: Array<Flow<Double>>
) : Flow<Double> {
  override suspend fun collect(collector: FlowCollector<Double>) {
    collector.combineInternal(
      flows,
      { arrayOfNulls(flows.size) }
    ) {
      // For example, latest values 1.5 and 2.0 emit 3.5.
      collector.emit(it.sum())
    }
  }
}
