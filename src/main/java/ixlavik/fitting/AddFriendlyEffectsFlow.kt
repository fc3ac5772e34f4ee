/*
 * A property reference that reads a Fit's mutable friendly effects flow.
 */
package ixlavik.fitting

import kotlin.jvm.internal.PropertyReference1Impl

internal object AddFriendlyEffectsFlow : PropertyReference1Impl(
    Fit::class.java,
    "mutableFriendlyEffectsFlow",
    "getMutableFriendlyEffectsFlow\$FittingEngine()Lkotlinx/coroutines/flow/MutableStateFlow;",
    0
) {
    /**
     * A receiver that is not a Fit throws ClassCastException.
     */
    override operator fun get(receiver: Any?): Any? {
        return (receiver as Fit).mutableFriendlyEffectsFlow
    }
}
