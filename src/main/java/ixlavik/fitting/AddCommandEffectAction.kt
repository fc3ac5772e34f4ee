/*
 * Applies a command effect to a target fit by passing each source-fit module to the engine in
 * turn.
 */
package ixlavik.fitting

import kotlin.jvm.functions.Function1

internal class AddCommandEffectAction(
    private val target: Fit,
    private val source: Fit,
    private val engine: FittingEngine
) : Function1<RemoteEffect, Unit> {
    override operator fun invoke(commandEffect: RemoteEffect) {
        // Read once, then reused for every module call.
        val warfareBuff = target.warfareBuffs

        for (module in source.modules.all.value) {
            engine.addCommandEffects(module, warfareBuff, commandEffect)
        }
    }
}
