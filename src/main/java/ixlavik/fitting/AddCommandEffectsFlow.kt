/*
 * A property reference that reads a Fit's mutable command effects flow.
 */
package ixlavik.fitting

import kotlin.jvm.internal.PropertyReference1Impl

internal object AddCommandEffectsFlow : PropertyReference1Impl(
    Fit::class.java,
    "mutableCommandEffectsFlow",
    "getMutableCommandEffectsFlow\$FittingEngine()Lkotlinx/coroutines/flow/MutableStateFlow;",
    0
) {
    /**
     * A receiver that is not a Fit throws ClassCastException.
     */
    override operator fun get(receiver: Any?): Any? {
        return (receiver as Fit).mutableCommandEffectsFlow
    }
}
