package ixlavik.fitting

import kotlin.math.exp
import kotlin.math.pow

/**
 * The strength of the modifier at the given stacking position: 1 at index 0, then about 0.87, 0.57, 0.28…
 */
fun stackingPenaltyFactor(index: Int) = exp(-(index / 2.67).pow(2))

/**
 * Sizes are sorted ascending, so [[1, 2, 3], [4]] gives [1, 3].
 */
internal fun sortedCollectionSizes(collections: Collection<Collection<*>>) = collections.map { it.size }.sorted()
