/*
 * Collects, for one item, the links it forms with other items, so they can be undone when it is
 * removed. Three maps key lists of records by the other item, and each add call appends to that
 * item's list. A set gathers outgoing remote effects. The public properties return the same
 * mutable collections, typed read-only, so callers see later additions.
 */
package ixlavik.fitting

/**
 * Records, per related item, what needs to be undone when an item is removed.
 */
internal class ItemRemovalInfo {

    /**
     * A modifier applied to a property.
     */
    data class PropertyAndModifier(
        val property: AttributeProperty<*>,
        val modifier: PropertyModifier
    )

    /**
     * Lists keep add order and keep duplicates, so adding an equal pair twice for one item stores
     * two entries.
     */
    private val _propertyModifiersRemovalInfo = mutableMapOf<EveItem<*>, MutableList<PropertyAndModifier>>()
    val propertyModifiersRemovalInfo: Map<EveItem<*>, List<PropertyAndModifier>>
        get() = _propertyModifiersRemovalInfo

    /**
     * A property that modifies another property.
     */
    data class PropertyPair(
        val modifying: AttributeProperty<*>,
        val modified: AttributeProperty<*>
    )

    private val _modifyingAndModifiedProperties = mutableMapOf<EveItem<*>, MutableList<PropertyPair>>()
    val modifyingAndModifiedProperties: Map<EveItem<*>, List<PropertyPair>>
        get() = _modifyingAndModifiedProperties

    /**
     * An activator key together with the property it is associated with.
     */
    data class ActivatorKeyAndProperty(
        val activatorKey: ActivatorKey,
        val property: AttributeProperty<*>
    )

    private val _activatorKeysAndProperties = mutableMapOf<EveItem<*>, MutableList<ActivatorKeyAndProperty>>()
    val activatorKeysAndProperties: Map<EveItem<*>, List<ActivatorKeyAndProperty>>
        get() = _activatorKeysAndProperties

    /**
     * Being a set, adding an equal RemoteEffect again keeps a single entry, unlike the per-item
     * lists.
     */
    private val _outgoingRemoteEffects = mutableSetOf<RemoteEffect>()
    val outgoingRemoteEffects: Set<RemoteEffect>
        get() = _outgoingRemoteEffects


    /**
     * getOrPut creates a list on the first add for an item; two calls for item A give A mapped to
     * both records in call order.
     */
    fun addPropertyAndModifier(otherItem: EveItem<*>, propertyAndModifier: PropertyAndModifier) {
        _propertyModifiersRemovalInfo
            .getOrPut(otherItem) { mutableListOf() }
            .add(propertyAndModifier)
    }


    fun addModifyingAndModifiedProperty(otherItem: EveItem<*>, propertyPair: PropertyPair) {
        _modifyingAndModifiedProperties
            .getOrPut(otherItem) { mutableListOf() }
            .add(propertyPair)
    }


    fun addActivatorKeyAndProperty(otherItem: EveItem<*>, activatorKeyAndProperty: ActivatorKeyAndProperty) {
        _activatorKeysAndProperties
            .getOrPut(otherItem) { mutableListOf() }
            .add(activatorKeyAndProperty)
    }


    fun addOutgoingRemoteEffect(remoteEffect: RemoteEffect) {
        _outgoingRemoteEffects.add(remoteEffect)
    }
}
