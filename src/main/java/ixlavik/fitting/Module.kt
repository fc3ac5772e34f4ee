/*
 * Represents one fitted module whose optional charge is fixed when it is built. Its on/off state
 * lives in a state flow, and its fitting needs and outputs are read as attribute properties.
 * Damage comes from the charge when one is loaded, and DPS is derived from that volley damage.
 */
package ixlavik.fitting

import eve.data.Attributes
import eve.data.DamageType
import eve.data.ModuleType
import eve.data.utils.ValueByEnum
import kotlinx.coroutines.flow.MutableStateFlow

class Module internal constructor(
    fit: Fit,
    attributes: Attributes,
    type: ModuleType,
    val loadedCharge: Charge?,
) : ModuleOrDrone<ModuleType>(fit, attributes, type) {

    /**
     * Declared from the lowest state up; each includes the effects of those below it.
     */
    enum class State { OFFLINE, ONLINE, ACTIVE, OVERLOADED }

    /**
     * Modules start ONLINE. Being internal, only code in the same Kotlin module can write it;
     * everything else reads state or stateProperty.
     */
    internal val mutableState = MutableStateFlow(State.ONLINE)
    val state: State
        get() = mutableState.value
    val stateProperty = mutableState.asProperty()

    /**
     * Relies on declaration order, so both ACTIVE and OVERLOADED count as active.
     */
    fun isActive() = stateProperty.map { it >= State.ACTIVE }

    val cpuNeed get() = propertyOrNull(attributes.cpuNeed)
    val powerNeed get() = propertyOrNull(attributes.powerNeed)
    val calibrationNeed get() = propertyOrNull(attributes.calibrationNeed)
    val maxGroupActive get() = propertyOrNull(attributes.maxGroupActive)
    val maxGroupOnline get() = propertyOrNull(attributes.maxGroupOnline)

    /**
     * A module with a charge deals its charge's damage.
     */
    override val volleyDamageByType by lazy {
        // Built once, in DamageType order. With the example crystal loaded, a laser's EM entry
        // reads 45, not its own 18.
        ValueByEnum<DamageType, AttributeProperty<Double>?>(DamageType.values().map {
            (loadedCharge ?: this).propertyOrNull(attributes.damage[it])
        }.toTypedArray())
    }

    val dps by lazy { volleyDamage.perSecond() }

    override val armorHpRepaired get() = propertyOrNull(attributes.armorDamageAmount)
}
