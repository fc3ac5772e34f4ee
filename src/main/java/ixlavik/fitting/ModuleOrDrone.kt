/*
 * Computes a module's or drone's fitting statistics from its attribute properties: damage, repair,
 * neutralization, electronic warfare, range bonuses and mining. Plain readers are getters that
 * return a nullable property, where null means the item lacks that attribute. Derived values pass
 * such properties to combine with a lambda, and most are lazy, so each is computed once per
 * instance. Rates divide a per-activation amount by the activation duration in milliseconds, so
 * they are null when the type has no duration attribute. Subclasses supply the per-damage-type
 * volleys and the armor repair amount.
 */
package ixlavik.fitting

import eve.data.Attributes
import eve.data.DamageType
import eve.data.MiningInfo
import eve.data.ModuleOrDroneType
import eve.data.SensorType
import eve.data.utils.ValueByEnum

sealed class ModuleOrDrone<P : ModuleOrDroneType>(
    override val fit: Fit,
    attributes: Attributes,
    type: P,
) : EveItem<P>(attributes, type), FitItem {

    // DPS
    abstract val volleyDamageByType: ValueByEnum<DamageType, AttributeProperty<Double>?>
    /**
     * Sums the non-null per-type volleys, so EM 10 and thermal 20 give 30; the result is null when
     * no damage type has a volley.
     */
    val volleyDamage by lazy {
        val volleys = volleyDamageByType.values.filterNotNull()
        if (volleys.isEmpty()) null
        else
            combine(volleys) {
                it.sum()
            }
    }

    /**
     * Holds one entry per DamageType in values() order, each being that type's share of the total
     * volley, so 20 of 30 gives about 0.667; an entry is null when that type has no volley.
     */
    val damageProportionByType: ValueByEnum<DamageType, Property<Double>?> by lazy {
        ValueByEnum(DamageType.values().map { damageType ->
            combine(volleyDamage ?: return@map null, volleyDamageByType[damageType] ?: return@map null) { total, ofType ->
                ofType / total
            }
        }.toTypedArray())
    }

    val damageMultiplier get() = propertyOrNull(attributes.damageMultiplier)
    open val activationDuration get() = type.durationAttribute?.let { property(it) }

    // Durations are in milliseconds
    protected fun Property<Double>?.perSecond(): Property<Double>? {
        if (this == null) return null
        val duration = activationDuration ?: return null
        // Dividing by milliseconds and multiplying by 1000 gives a per-second rate, so 300 HP per
        // 5000 ms activation gives 300 / 5000 * 1000 = 60 HP per second.
        return combine(this, duration) { value, time ->
            value / time * 1000
        }
    }

    // Weapons
    open val optimalRange get() = type.optimalRangeAttribute?.let { property(it) }
    val falloffRange get() = type.falloffRangeAttribute?.let { property(it) }
    val trackingSpeed get() = type.trackingSpeedAttribute?.let { property(it) }

    // Repair
    val shieldHpBoosted get() = propertyOrNull(attributes.shieldBoost)
    abstract val armorHpRepaired : Property<Double>?
    val structureHpRepaired get() = propertyOrNull(attributes.structureDamageAmount)

    /**
     * Null when the item has no boost amount or its type has no activation duration.
     */
    val shieldHpBoostedPerSecond by lazy { shieldHpBoosted?.perSecond() }
    val armorHpRepairedPerSecond by lazy { armorHpRepaired?.perSecond() }
    val structureHpRepairedPerSecond by lazy { structureHpRepaired?.perSecond() }

    // Web or Stasis
    val speedFactorBonus get() = propertyOrNull(attributes.speedFactor)

    // Neutralizer
    val energyNeutralized get() = propertyOrNull(attributes.energyNeutralizerAmount)
    val energyNeutralizedPerSecond by lazy { energyNeutralized?.perSecond() }

    // ECM, Sensor Dampener and Target Painter
    val ecmStrength by lazy {
        // Holds one entry per SensorType in values() order, null where the item has no ECM
        // strength attribute for that sensor.
        ValueByEnum<SensorType, AttributeProperty<Double>?>(
            SensorType.values().map {
                propertyOrNull(attributes.ecmStrength[it])
            }.toTypedArray()
        )
    }
    val targetingRangeBonus get() = propertyOrNull(attributes.targetingRangeBonus)
    val scanResolutionBonus get() = propertyOrNull(attributes.scanResolutionBonus)
    val signatureRadiusBonus get() = propertyOrNull(attributes.signatureRadiusBonus)

    // Range and tracking bonuses
    val optimalRangeBonus get() = propertyOrNull(attributes.optimalRangeBonus)
    val falloffBonus get() = propertyOrNull(attributes.falloffBonus)
    val trackingSpeedBonus get() = propertyOrNull(attributes.trackingSpeedBonus)

    // Mining
    val miningAmount get() = propertyOrNull(attributes.miningAmount)
    val miningResidueProbability get() = propertyOrNull(attributes.miningResidueProbability)
    val miningResidueVolumeMultiplier get() = propertyOrNull(attributes.miningResidueVolumeMultiplier)
    val miningInfo by lazy {
        val miningAmount = miningAmount ?: return@lazy null
        val miningResidueProbability = miningResidueProbability
        val miningResidueVolumeMultiplier = miningResidueVolumeMultiplier
        // Without a duration no hourly rate exists, so the whole result is null; a missing residue
        // attribute only drops the residue figure.
        val activationDuration = activationDuration ?: return@lazy null
        // Amounts are mined per activation; the result is per hour
        if ((miningResidueProbability != null) && (miningResidueVolumeMultiplier != null)) {
            combine(miningAmount, miningResidueProbability, miningResidueVolumeMultiplier, activationDuration) {
                    amount, residueProbability, residueVolumeMultiplier, timeMs ->
                val amountPerHour = (amount / timeMs) * 1000 * 60 * 60
                // For example, 100 units per 60000 ms gives 6000 per hour; with a residue
                // probability of 10 percent and a multiplier of 2, residue is 6000 * 0.1 * 2 =
                // 1200 per hour.
                MiningInfo(amountPerHour, amountPerHour * (residueProbability / 100) * residueVolumeMultiplier)
            }
        } else {
            // Residue is left null here because at least one of the two residue attributes is
            // missing.
            combine(miningAmount, activationDuration) { amount, timeMs ->
                MiningInfo((amount / timeMs) * 1000 * 60 * 60, null)
            }
        }
    }
}
