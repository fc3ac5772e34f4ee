package ixlavik.fitting

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface Property<T> {
    val flow: Flow<T>
    /**
     * Reads the current value directly, without collecting flow.
     */
    fun getValue(): T

    fun stateFlow(coroutineScope: CoroutineScope): StateFlow<T>
}
