/*
 * Creates null-filled arrays whose length matches the number of flows in flowArray.
 */
package ixlavik.fitting

import kotlinx.coroutines.flow.Flow

internal class CombineToPropertyArrayFactory(
    private val flowArray: Array<out Flow<Any?>>
) : () -> Array<Any?> {
    override fun invoke(): Array<Any?> = arrayOfNulls(flowArray.size)
}
