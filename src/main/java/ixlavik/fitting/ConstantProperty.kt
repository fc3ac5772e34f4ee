package ixlavik.fitting

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf

/**
 * A property whose value never changes; its flow emits the value once.
 */
class ConstantProperty<T>(override val value: T) : Property<T> {
    /**
     * Emits the value once and then completes.
     */
    override val flow: Flow<T> = flowOf(value)

    /**
     * Each call makes a new flow that holds the value. The scope is not used.
     */
    override fun stateFlow(coroutineScope: CoroutineScope): StateFlow<T> = MutableStateFlow(value)
}
