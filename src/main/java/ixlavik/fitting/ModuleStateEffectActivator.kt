/*
 * Decides whether an effect applies to a module by comparing the module's current state with a
 * minimum state. The secondary constructor derives that minimum from the effect category.
 */
package ixlavik.fitting

import eve.data.Effect

internal class ModuleStateEffectActivator(
    private val module: Module,
    val minStateForActivation: Module.State
) : EffectActivator {
    constructor(
        module: Module,
        effectCategory: Effect.Category,
    ) : this(
        module,
        when (effectCategory) {
            Effect.Category.ALWAYS -> Module.State.OFFLINE
            Effect.Category.ONLINE -> Module.State.ONLINE
            Effect.Category.ACTIVE -> Module.State.ACTIVE
            Effect.Category.OVERLOADED -> Module.State.OVERLOADED
            // Projected effects need the module to be ACTIVE, like ACTIVE effects. UNHANDLED falls
            // back to OFFLINE, so isAlwaysActive reports such effects as always active.
            Effect.Category.PROJECTED -> Module.State.ACTIVE
            Effect.Category.UNHANDLED -> Module.State.OFFLINE
        }
    )

    override val key = ModuleStateActivatorKey(module, minStateForActivation)
    override val isAlwaysActive: Boolean
        get() = minStateForActivation == Module.State.OFFLINE

    /**
     * Enum comparison follows declaration order, so any state declared at or after the minimum
     * counts as active.
     */
    override val isActive: Boolean
        get() = module.state >= minStateForActivation

}
