/*
 * Totals the calibration need of the fit's rig modules as a property.
 */
package ixlavik.fitting

internal class FittingCalibrationFunction(private val fit: Fit) : () -> Property<Int> {

	override fun invoke() = fit.modules.rigs.sumOfInt(Module::calibrationNeed)
}
