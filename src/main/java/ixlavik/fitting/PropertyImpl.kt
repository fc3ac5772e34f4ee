/*
 * Backs the properties made by property(). value calls the supplied lambda on each read, and
 * stateFlow shares the flow seeded with that value.
 */
package ixlavik.fitting

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

internal class PropertyImpl<T>(
    override val flow: Flow<T>,
    private val currentValue: () -> T
) : Property<T> {
    override val value: T
        get() = currentValue()

    override fun stateFlow(coroutineScope: CoroutineScope): StateFlow<T> {
        // Each call creates a new StateFlow. WhileSubscribed stops upstream collection once the
        // last subscriber leaves.
        return flow.stateIn(coroutineScope, SharingStarted.WhileSubscribed(), currentValue())
    }
}
