/*
 * A function object that returns a module's maxGroupActive property, which may be null.
 */
package ixlavik.fitting

import kotlin.jvm.functions.Function1

internal object MaxGroupActiveGetter : Function1<Module, Property<Int>?> {
    override operator fun invoke(module: Module): Property<Int>? {
        return module.maxGroupActive
    }
}
