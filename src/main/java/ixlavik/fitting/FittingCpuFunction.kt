/*
 * Totals the CPU need of the fit's online modules only, as a property.
 */
package ixlavik.fitting

internal class FittingCpuFunction(private val fit: Fit) : () -> Property<Double> {

	override fun invoke() = fit.modules.online.sumOfDouble(Module::cpuNeed)
}
