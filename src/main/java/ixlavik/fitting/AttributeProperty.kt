package ixlavik.fitting

import eve.data.Attribute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The value of one attribute of an item, as the engine computes it from the base value and the
 * modifiers on it.
 */
class AttributeProperty<T> internal constructor(
    val item: EveItem<*>,
    internal val attribute: Attribute<T>,
    internal val baseValue: Double,
) : Property<T> {
    val name get() = attribute.name

    /**
     * Starts from the base value, converted, before the engine has computed anything.
     */
    private val mutableFlow = MutableStateFlow(attribute.valueOf(baseValue))

    /**
     * Keeps the raw Double. The flow gets the converted value, and StateFlow skips emitting when
     * that value is equal to the previous one.
     */
    var computedValue = baseValue
        /**
         * Only the engine writes this, during recompute.
         */
        internal set(value) {
            field = value
            mutableFlow.value = attribute.valueOf(value)
        }

    internal val modifiers = PropertyModifiers()

    /**
     * When set, the engine gives the property this value instead of computing it.
     */
    internal var pinnedValue: Double? = null

    override val flow: Flow<T>
        get() = mutableFlow

    override val value: T
        get() = mutableFlow.value

    /**
     * Returns the property's own flow and ignores the scope.
     */
    override fun stateFlow(coroutineScope: CoroutineScope): StateFlow<T> = mutableFlow

    override fun toString() = "$name of ${item.type}: $computedValue"
}
