/*
 * Links a source fit to the target fit it affects, and counts as an item of the target fit. It
 * holds an enabled state and observable sets of the source's modules and drones affecting the
 * target.
 */
package ixlavik.fitting

import kotlinx.coroutines.flow.MutableStateFlow

internal class RemoteEffect(val target: Fit, val source: Fit) : FitItemWithEnabledState {
    override val fit: Fit
        get() = target
    override val enabled = EnabledState()
    internal val affectingModulesMutableFlow = MutableStateFlow(setOf<Module>())
    val affectingModules = affectingModulesMutableFlow.asProperty()
    internal val affectingDronesMutableFlow = MutableStateFlow(setOf<DroneGroup>())
    val affectingDrones = affectingDronesMutableFlow.asProperty()

    fun isByAuxiliaryFit() = source.isAuxiliary()

    override fun toString() = "Affecting fit of $source on $target"
    /**
     * Identity equality keeps separate effects between the same two fits distinct.
     */
    override fun equals(other: Any?) = this === other
    override fun hashCode() = System.identityHashCode(this)
}
