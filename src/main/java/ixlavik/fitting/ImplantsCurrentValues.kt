package ixlavik.fitting

import kotlinx.coroutines.flow.Flow
import ixlavik.utils.currentValues

/**
 * Synchronous snapshot with the same null filtering as ImplantsCombinedFlow.
 */
internal class ImplantsCurrentValues(private val flows: Iterable<Flow<Implant?>>) : () -> List<Implant> {

	// Drops the flows that currently have no implant
	override fun invoke() = currentValues(flows)
		.toTypedArray()
		.filterNotNull()
}
