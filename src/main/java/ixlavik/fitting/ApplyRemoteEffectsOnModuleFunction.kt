/*
 * Maps one effect and modifier to at most one pair: the module property that the modifier changes,
 * paired with the given remote effect.
 */
package ixlavik.fitting

import eve.data.AttributeModifier
import eve.data.Effect
import kotlin.jvm.functions.Function2
import ixlavik.utils.emptyOrSingleton

internal class ApplyRemoteEffectsOnModuleFunction(
    private val effectFilter: (Effect) -> Boolean,
    private val engine: FittingEngine,
    private val module: Module,
    private val remoteEffect: RemoteEffect
) : Function2<Effect, AttributeModifier, Collection<Pair<AttributeProperty<*>, RemoteEffect>>> {
    override operator fun invoke(effect: Effect, modifier: AttributeModifier): Collection<Pair<AttributeProperty<*>, RemoteEffect>> {
        // Only projected effects that also pass the supplied filter count; every other effect
        // yields an empty list.
        if (!effect.isProjected || !effectFilter(effect)) return emptyList()
        val property = with(engine) { module.propertyModifiedBy(modifier) }
        // If the modifier changes no property on this module, the result is an empty collection
        // rather than a null entry.
        return (if (property != null) property to remoteEffect else null).emptyOrSingleton()
    }
}
