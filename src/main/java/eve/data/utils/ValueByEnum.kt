package eve.data.utils

/**
 * One value per enum constant, given in the enum's declaration order.
 */
class ValueByEnum<E : Enum<E>, V>(private val valuesInOrder: Array<V>) {
    /**
     * Looks up by ordinal. An array shorter than the enum throws ArrayIndexOutOfBoundsException.
     */
    operator fun get(key: E): V = valuesInOrder[key.ordinal]

    /**
     * A view over the array, in declaration order.
     */
    val values: List<V>
        get() = valuesInOrder.asList()
}
