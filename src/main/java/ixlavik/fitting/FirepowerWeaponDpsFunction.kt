package ixlavik.fitting

import eve.data.typeid.isDefenderMissileLauncher

/**
 * Excludes defender missile launchers by counting them as zero DPS.
 */
internal class FirepowerWeaponDpsFunction(private val fit: Fit) : (Module) -> Property<Double>? {

	/**
	 * Defenders yield a constant zero; every other module passes its own dps through.
	 */
	override fun invoke(module: Module) =
		if (isDefenderMissileLauncher(fit.eveData, module.type)) propertyOf(0.0)
		else module.dps
}
