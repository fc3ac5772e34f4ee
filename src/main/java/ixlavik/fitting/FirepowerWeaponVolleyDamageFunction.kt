package ixlavik.fitting

import eve.data.typeid.isDefenderMissileLauncher

/**
 * Excludes defender missile launchers by counting them as zero volley damage.
 */
internal class FirepowerWeaponVolleyDamageFunction(private val fit: Fit) : (Module) -> Property<Double>? {

	/**
	 * Uses the same defender rule as the DPS function, so volley and DPS totals agree.
	 */
	override fun invoke(module: Module) =
		if (isDefenderMissileLauncher(fit.eveData, module.type)) propertyOf(0.0)
		else module.volleyDamage
}
