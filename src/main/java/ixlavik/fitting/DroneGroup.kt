package ixlavik.fitting

import eve.data.Attributes
import eve.data.DamageType
import eve.data.DroneType
import eve.data.utils.ValueByEnum
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A number of drones of one type; each drone has the type's values.
 */
class DroneGroup internal constructor(
    fit: Fit,
    attributes: Attributes,
    type: DroneType,
    size: Int,
) : ModuleOrDrone<DroneType>(fit, attributes, type) {
    /**
     * Set by the engine's setSize, which also updates the modifiers this group's size feeds.
     */
    internal val mutableSize = MutableStateFlow(size)
    val size: Int
        get() = mutableSize.value
    val sizeProperty = mutableSize.asProperty()

    /**
     * One entry per damage type. An entry is null where the drone type has no value for that
     * damage attribute.
     */
    override val volleyDamageByType by lazy {
        ValueByEnum<DamageType, AttributeProperty<Double>?>(DamageType.values().map {
            propertyOrNull(attributes.damage[it])
        }.toTypedArray())
    }

    /**
     * Looked up again on every read.
     */
    override val armorHpRepaired get() = propertyOrNull(attributes.armorDamageAmount)

    /**
     * The damage per second of all the drones of the group.
     */
    val dps by lazy { volleyDamage.perSecond()?.times(sizeProperty) }
}
