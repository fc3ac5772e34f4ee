package ixlavik.fitting

import kotlinx.coroutines.flow.StateFlow
import ixlavik.utils.currentValues

/**
 * Synchronous snapshot with the same null filtering as ImplantsCombinedFlow.
 */
internal class ImplantsCurrentValues(private val flows: Iterable<StateFlow<Implant?>>) : () -> List<Implant> {

	// Drops the flows that currently have no implant
	override fun invoke() = flows.currentValues().filterNotNull()
}
