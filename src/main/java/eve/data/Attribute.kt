/*
 * Describes game-data attributes and finds them by id, or by the Kotlin name of a typed member of
 * Attributes. Each delegated member calls named with its own property name on every read. A name
 * missing from the data gives a new attribute with id -1 that does not stack. byEnum builds one
 * attribute per enum constant, in declaration order, so that ValueByEnum can index it by ordinal.
 */
package eve.data

import eve.data.utils.ValueByEnum
import kotlin.properties.ReadOnlyProperty

/**
 * An attribute of the game data; [valueOf] turns a computed Double into the attribute's own type.
 */
class Attribute<T>(
    val id: Int,
    val name: String,
    val isStackable: Boolean,
    val valueOf: (Double) -> T,
) {
    override fun toString() = name
}

/**
 * Pairs a raw attribute id with the base value that a type has for it.
 */
class AttributeValue(val attributeId: Int, val value: Double)

/**
 * The base attribute values of a type.
 */
class AttributeValues(private val values: List<AttributeValue>) : Iterable<AttributeValue> by values

/**
 * All the attributes of the data. The named ones are found by the name of the member; one the data
 * doesn't define gets an id that no type has a value for.
 */
class Attributes(all: Collection<Attribute<*>>) {
    /**
     * associateBy keeps the last attribute when two share an id. byName does the same for
     * duplicate names.
     */
    private val byId = all.associateBy { it.id }
    private val byName = all.associateBy { it.name }

    /**
     * Unlike the named members, an unknown id throws here instead of falling back.
     */
    fun get(id: Int): Attribute<*> = byId[id] ?: throw IllegalArgumentException("Unknown attribute id $id")

    /**
     * The cast is unchecked, so the T the caller asks for is never compared with what the
     * attribute's valueOf returns.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> named(name: String) = (byName[name] ?: Attribute(-1, name, false) { it }) as Attribute<T>

    /**
     * Each read of a delegated member repeats the lookup. For a missing name, each read also
     * builds a new fallback attribute.
     */
    private fun <T> named() = ReadOnlyProperty<Attributes, Attribute<T>> { _, property -> named(property.name) }

    /**
     * For DamageType with suffix "Damage", EM looks up emDamage and EXPLOSIVE looks up
     * explosiveDamage.
     */
    private inline fun <reified E : Enum<E>> byEnum(suffix: String) =
        ValueByEnum<E, Attribute<Double>>(enumValues<E>().map { named<Double>(it.name.lowercase() + suffix) }.toTypedArray())

    /**
     * The attribute looked up is exactly the member name, so renaming a member changes which
     * attribute it finds.
     */
    val cpuOutput: Attribute<Double> by named()
    val powerOutput: Attribute<Double> by named()
    val calibration: Attribute<Int> by named()
    val turretHardpoints: Attribute<Int> by named()
    val launcherHardpoints: Attribute<Int> by named()
    val capacity: Attribute<Double> by named()
    val droneCapacity: Attribute<Double> by named()
    val droneBandwidth: Attribute<Double> by named()
    val radius: Attribute<Double> by named()
    val warpCapacitorNeed: Attribute<Double> by named()
    val maxLockedTargets: Attribute<Int> by named()
    val jumpDriveConsumptionAmount: Attribute<Double> by named()
    val warpSpeedMultiplier: Attribute<Double> by named()
    val remoteRepairImpedance: Attribute<Double> by named()
    val remoteAssistanceImpedance: Attribute<Double> by named()
    val pilotSecurityStatus: Attribute<Double> by named()
    val highSlots: Attribute<Int> by named()
    val medSlots: Attribute<Int> by named()
    val lowSlots: Attribute<Int> by named()
    val rigSlots: Attribute<Int> by named()

    /**
     * From here on are attributes that modules and charges carry, not ones the ship carries.
     */
    val cpuNeed: Attribute<Double> by named()
    val powerNeed: Attribute<Double> by named()
    val calibrationNeed: Attribute<Int> by named()
    val maxGroupActive: Attribute<Int> by named()
    val maxGroupOnline: Attribute<Int> by named()
    val damageMultiplier: Attribute<Double> by named()
    /** emDamage, thermalDamage, kineticDamage, explosiveDamage */
    val damage = byEnum<DamageType>("Damage")
    val shieldBoost: Attribute<Double> by named()
    val armorDamageAmount: Attribute<Double> by named()
    val structureDamageAmount: Attribute<Double> by named()
    val speedFactor: Attribute<Double> by named()
    val energyNeutralizerAmount: Attribute<Double> by named()
    /** radarEcmStrength, ladarEcmStrength, magnetometricEcmStrength, gravimetricEcmStrength */
    val ecmStrength = byEnum<SensorType>("EcmStrength")
    val targetingRangeBonus: Attribute<Double> by named()
    val scanResolutionBonus: Attribute<Double> by named()
    val signatureRadiusBonus: Attribute<Double> by named()
    val optimalRangeBonus: Attribute<Double> by named()
    val falloffBonus: Attribute<Double> by named()
    val trackingSpeedBonus: Attribute<Double> by named()
    val miningAmount: Attribute<Double> by named()
    val miningResidueProbability: Attribute<Double> by named()
    val miningResidueVolumeMultiplier: Attribute<Double> by named()

    /**
     * The value of this attribute is the trained level, read as an Int.
     */
    val skillLevel: Attribute<Int> by named()
}
