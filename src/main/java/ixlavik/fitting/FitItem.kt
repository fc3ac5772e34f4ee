package ixlavik.fitting

import kotlinx.coroutines.flow.MutableStateFlow

interface FitItem {
    val fit: Fit
}

interface FitItemWithEnabledState : FitItem {
    val enabled: EnabledState
}

/**
 * Enabled at first; changed through the engine's modification scope.
 */
class EnabledState {
    /**
     * Starts as true.
     */
    internal val mutableFlow = MutableStateFlow(true)

    val value: Boolean
        get() = mutableFlow.value

    val property = mutableFlow.asProperty()
}
