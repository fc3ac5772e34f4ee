package ixlavik.fitting

/**
 * Names the properties that must be recomputed when what an activator reads changes.
 */
interface ActivatorKey

/**
 * A data class, so a new key with the same module and state finds the properties already
 * registered under it.
 */
internal data class ModuleStateActivatorKey(val module: Module, val state: Module.State) : ActivatorKey

/**
 * Equality by remote effect and item, which lets dirtyRemoteEffect and setState rebuild the key.
 */
internal data class RemoteEffectActivatorKey(val remoteEffect: RemoteEffect, val item: ModuleOrDrone<*>) : ActivatorKey

/**
 * Decides whether a modifier currently acts.
 */
interface EffectActivator {
    val key: ActivatorKey
    /**
     * When true, the engine never registers the activator's key, because nothing can switch it
     * off.
     */
    val isAlwaysActive: Boolean
    val isActive: Boolean

    /**
     * False for an activator that reads no property.
     */
    fun dependsOnAny(dirtySet: Set<AttributeProperty<*>>) = false
}

/**
 * Acts as its own key. Its modifiers are never registered by key.
 */
internal object AlwaysActiveEffectActivator : EffectActivator, ActivatorKey {
    override val key get() = this
    override val isAlwaysActive get() = true
    override val isActive get() = true
}

/**
 * A module's or drone group's effect acting on another fit: while the remote effect is enabled, the
 * module's own activator is active and, for a hostile or friendly effect, the item is among the
 * affecting ones.
 */
internal class RemoteEffectActivator(
    private val remoteEffect: RemoteEffect,
    private val item: ModuleOrDrone<*>,
    private val moduleActivator: EffectActivator?,
    private val isCommand: Boolean,
) : EffectActivator {
    override val key = RemoteEffectActivatorKey(remoteEffect, item)
    override val isAlwaysActive get() = false
    /**
     * A drone group has no module activator, so it counts as active. Command effects skip the
     * check for affecting modules and drones.
     */
    override val isActive
        get() = remoteEffect.enabled.value && (moduleActivator?.isActive ?: true) &&
            (isCommand || item in remoteEffect.affectingModules.value || item in remoteEffect.affectingDrones.value)
}
