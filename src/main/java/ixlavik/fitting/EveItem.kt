package ixlavik.fitting

import eve.data.Attribute
import eve.data.Attributes
import eve.data.EveItemType

/**
 * An item with the properties of its type's attribute values.
 */
abstract class EveItem<T : EveItemType>(protected val attributes: Attributes, val type: T) {
    /**
     * Built once from the type's base values, when the item is created.
     */
    internal val properties = Properties(this, attributes, type.attributeValues)

    fun <V> property(attribute: Attribute<V>): AttributeProperty<V> = properties[attribute]

    /**
     * For attributes the type may have no value for.
     */
    fun <V> propertyOrNull(attribute: Attribute<V>): AttributeProperty<V>? = properties.getOrNull(attribute)

    override fun toString() = type.name
}

/**
 * A charge loaded in a module.
 */
class Charge internal constructor(attributes: Attributes, type: eve.data.ChargeType) :
    EveItem<eve.data.ChargeType>(attributes, type)

/**
 * Its modifiers are never stacking-penalized and always act.
 */
class Implant internal constructor(attributes: Attributes, type: eve.data.ImplantType) :
    EveItem<eve.data.ImplantType>(attributes, type)

/**
 * Receives the command bursts that act on its fit, and carries them to its fit through its own effects.
 */
class WarfareBuffs internal constructor(attributes: Attributes, type: eve.data.WarfareBuffsType) :
    EveItem<eve.data.WarfareBuffsType>(attributes, type)
