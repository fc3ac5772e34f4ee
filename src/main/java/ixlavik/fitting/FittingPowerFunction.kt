/*
 * Totals the power need of the fit's online modules only, as a property.
 */
package ixlavik.fitting

internal class FittingPowerFunction(private val fit: Fit) : () -> Property<Double> {

	override fun invoke() = fit.modules.online.sumOfDouble(Module::powerNeed)
}
