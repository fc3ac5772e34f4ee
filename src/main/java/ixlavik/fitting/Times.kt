/*
 * Multiplies a value by an integer count as a function object.
 */
package ixlavik.fitting

private object Times : (Double, Int) -> Double {
    override fun invoke(value: Double, count: Int) =
        value * count
}
