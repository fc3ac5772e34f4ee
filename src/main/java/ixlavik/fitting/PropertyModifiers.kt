/*
 * Groups property modifiers by their operation, so a caller can fetch every modifier of one
 * operation at once. A list is created on the first add for an operation and stays in the map
 * after its last element is removed. That is why isEmpty checks every list instead of checking the
 * map. MemoryAllocations takes a comparable, hashable snapshot of the sizes of the non-empty
 * lists.
 */
package ixlavik.fitting

import eve.data.AttributeModifier

/**
 * Maps each `AttributeModifier.Operation` to a list of `PropertyModifier`s with that operation.
 */
internal class PropertyModifiers {
    private val modifiersByOp = mutableMapOf<AttributeModifier.Operation, MutableList<PropertyModifier>>()

    fun add(propertyModifier: PropertyModifier) {
        val list = modifiersByOp.computeIfAbsent(propertyModifier.operation) {
            mutableListOf()
        }
        list.add(propertyModifier)
    }

    fun remove(propertyModifier: PropertyModifier) {
        // getValue throws if no modifier with this operation was ever added; a modifier missing
        // from an existing list is simply not removed.
        modifiersByOp.getValue(propertyModifier.operation).remove(propertyModifier)
    }

    /**
     * Null means the operation was never added; an empty list means all of its modifiers were
     * removed.
     */
    fun get(operation: AttributeModifier.Operation): List<PropertyModifier>? = modifiersByOp[operation]

    fun isEmpty() = modifiersByOp.values.all(MutableList<PropertyModifier>::isEmpty)

    fun memoryAllocations() = MemoryAllocations(this)

    /**
     * The sorted sizes of the non-empty modifier lists; ordered first by the number of lists, then by their sizes.
     */
    class MemoryAllocations(propertyModifiers: PropertyModifiers) : Comparable<MemoryAllocations> {
        private val modifierSizes: List<Int> = sortedCollectionSizes(
            propertyModifiers.modifiersByOp.values
                .filter(MutableList<PropertyModifier>::isNotEmpty)
        )

        override fun equals(other: Any?): Boolean {
            if (other !is MemoryAllocations) {
                return false
            }

            return modifierSizes == other.modifierSizes
        }

        override fun hashCode(): Int {
            return modifierSizes.hashCode()
        }

        override fun compareTo(other: MemoryAllocations): Int {
            val sizeComparison = modifierSizes.size.compareTo(other.modifierSizes.size)
            if (sizeComparison != 0) {
                return sizeComparison
            }
            // Reached only when both lists have equal length; the first unequal pair decides, e.g.
            // [1, 3] vs [2, 2] gives a negative result from 1 vs 2.
            return modifierSizes.zip(other.modifierSizes)
                .map { it.first.compareTo(it.second) }.firstOrNull { it != 0 } ?: 0
        }

        override fun toString() = modifierSizes.toString()
    }
}
