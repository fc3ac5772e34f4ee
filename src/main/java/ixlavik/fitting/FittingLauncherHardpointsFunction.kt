/*
 * Counts the high-slot modules whose type takes a launcher hardpoint, as a property.
 */
package ixlavik.fitting

internal class FittingLauncherHardpointsFunction(private val fit: Fit) : () -> Property<Int> {

	override fun invoke() = fit.modules.high.map { it.count { module -> module.type.takesLauncherHardpoint } }
}
