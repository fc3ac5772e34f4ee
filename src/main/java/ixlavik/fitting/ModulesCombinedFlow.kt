// combineInternal is internal to kotlinx.coroutines
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ixlavik.fitting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

/**
 * See: [kotlinx.coroutines.flow.combine]
 */
internal class ModulesCombinedFlow(private val flows: Array<Flow<Module?>>) : Flow<List<Module>> {

	/**
	 * Emits a new list whenever any source flow emits, but only after every source has emitted at
	 * least once.
	 */
	override suspend fun collect(collector: FlowCollector<List<Module>>) {
		// The array keeps one slot per flow, and null slots are dropped, so the list can be
		// shorter than the flow array.
		collector.combineInternal(
			flows,
			{ arrayOfNulls<Module>(flows.size) },
			{ emit(it.filterNotNull()) },
		)
	}
}
