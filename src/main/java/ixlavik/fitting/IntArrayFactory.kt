/*
 * Supplies an empty Int array sized to the number of flows.
 */
package ixlavik.fitting

import kotlinx.coroutines.flow.Flow

class IntArrayFactory(private val flows: Array<out Flow<*>>) : () -> Array<Int?> {
  override fun invoke(): Array<Int?> {
    return arrayOfNulls(flows.size)
  }
}
