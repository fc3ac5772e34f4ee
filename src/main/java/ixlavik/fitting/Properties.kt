/*
 * Holds one AttributeProperty per attribute value of an item, keyed by attribute id. Each property
 * is built by looking up the value's attribute definition. Typed lookups by Attribute cast the
 * stored property back to that attribute's value type.
 */
package ixlavik.fitting

import eve.data.AttributeValues
import eve.data.Attributes
import eve.data.Attribute

class Properties private constructor(
    private val propertyByAttributeId: Map<Int, AttributeProperty<*>>
) {

    constructor(
        item: EveItem<*>,
        attributes: Attributes,
        attributeValues: AttributeValues
    ) : this(
        propertyByAttributeId = attributeValues.associate {
            it.attributeId to AttributeProperty(
                item,
                attributes.get(it.attributeId),
                it.value
            )
        }
    )

    /**
     * Throws IllegalArgumentException when the item has no value for the attribute; getOrNull
     * returns null instead.
     */
    internal operator fun <T> get(attribute: Attribute<T>): AttributeProperty<T> {
        @Suppress("UNCHECKED_CAST")
        return propertyByAttributeId[attribute.id]?.let {
            // The cast is unchecked because of erasure, so a mismatched type fails only later,
            // where the value is used.
            it as AttributeProperty<T>
        } ?: throw IllegalArgumentException("No property found for attribute $attribute")
    }

    internal fun <T> getOrNull(attribute: Attribute<T>): AttributeProperty<T>? {
        @Suppress("UNCHECKED_CAST")
        return propertyByAttributeId[attribute.id]?.let {
            it as AttributeProperty<T>
        }
    }

    internal val all: Iterable<AttributeProperty<*>>
        get() = propertyByAttributeId.values
}
