/*
 * For a projected effect and one of its modifiers, collects each property on remote-effect targets
 * that the modifier would change, paired with the remote effect it came from. Offensive effects
 * use the hostile list and assistive ones the friendly list. The modifier's affected item type
 * then picks the targets' modules, their loaded charges or their ship.
 */
package ixlavik.fitting

import eve.data.AttributeModifier
import eve.data.Effect
import kotlin.jvm.functions.Function2

internal class RemoteEffectsOfFunction(
    private val hostileRemoteEffects: Collection<RemoteEffect>,
    private val friendlyRemoteEffects: Collection<RemoteEffect>,
    private val engine: FittingEngine,
) : Function2<Effect, AttributeModifier, Collection<Pair<AttributeProperty<*>, RemoteEffect>>> {
    override operator fun invoke(effect: Effect, modifier: AttributeModifier): Collection<Pair<AttributeProperty<*>, RemoteEffect>> {
        if (!effect.isProjected) return emptyList()
        // Offensive is checked first, so an effect flagged both ways uses the hostile list; one
        // flagged neither way yields nothing.
        val remoteEffects = when {
            effect.isOffensive -> hostileRemoteEffects
            effect.isAssistive -> friendlyRemoteEffects
            else -> return emptyList()
        }
        return when (modifier.affectedItemType) {
            AttributeModifier.AffectedItemType.MODULES -> remoteEffects.flatMap { remoteEffect ->
                remoteEffect.target.modules.all.value.mapNotNull { module ->
                    with(engine) { module.propertyModifiedBy(modifier)?.to(remoteEffect) }
                }
            }
            // Modules with no loaded charge, or whose charge is unaffected, add nothing.
            AttributeModifier.AffectedItemType.LAUNCHABLES -> remoteEffects.flatMap { remoteEffect ->
                remoteEffect.target.modules.all.value.mapNotNull { module ->
                    val loadedCharge = module.loadedCharge
                    with(engine) { loadedCharge?.propertyModifiedBy(modifier)?.to(remoteEffect) }
                }
            }
            // This gives at most one pair per remote effect, because each target has a single
            // ship.
            AttributeModifier.AffectedItemType.SHIP -> remoteEffects.mapNotNull { remoteEffect ->
                with(engine) { remoteEffect.target.ship.propertyModifiedBy(modifier)?.to(remoteEffect) }
            }
            else -> emptyList()
        }
    }
}
