/*
 * Builds null-filled arrays with one slot per flow.
 */
package ixlavik.fitting

import kotlinx.coroutines.flow.Flow

class CombineArrayFactory(
    private val flows: Array<out Flow<Any?>>
) : () -> Array<Any?> {
    override fun invoke() = arrayOfNulls<Any?>(flows.size)
}
