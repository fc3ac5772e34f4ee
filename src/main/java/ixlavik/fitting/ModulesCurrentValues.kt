package ixlavik.fitting

import kotlinx.coroutines.flow.StateFlow
import ixlavik.utils.currentValues

/**
 * Synchronous snapshot with the same null filtering as ModulesCombinedFlow.
 */
internal class ModulesCurrentValues(private val flows: Iterable<StateFlow<Module?>>) : () -> List<Module> {

	// Drops the flows that currently have no module
	override fun invoke() = flows.currentValues().filterNotNull()
}
