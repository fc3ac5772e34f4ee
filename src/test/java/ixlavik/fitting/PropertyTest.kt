/*
 * Tests the reactive property helpers: wrapping flows as properties, mapping, combining,
 * filtering, flattening, summing and multiplying, plus the lower-level combine flows and
 * collectors behind them. Most cases collect a property's flow through the shared emissions helper
 * while mutable state flows are changed, then compare the recorded values. Each test builds its
 * own sources, so the tests share no state.
 */
package ixlavik.fitting

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotSame
import kotlin.test.assertSame

class PropertyTest {
    /**
     * What the flow emits while the changes run one by one.
     */
    private fun <T> emissions(flow: Flow<T>, vararg changes: () -> Unit): List<T> = runBlocking {
        val values = mutableListOf<T>()
        val job = launch(Dispatchers.Unconfined) { flow.collect { values += it } }
        changes.forEach { it() }
        job.cancel()
        values
    }

    @Test
    fun `property, map and stateFlow follow their source`() {
        val source = MutableStateFlow(2)
        val doubled = source.asProperty().map { it * 2 }
        // The source starts at 2, giving 4. Setting 2 again is not a change for a state flow, so
        // nothing is emitted; 3 then gives 6.
        assertEquals(listOf(4, 6), emissions(doubled.flow, { source.value = 2 }, { source.value = 3 }))
        assertEquals(6, doubled.value)
        // The two equal "3" values come out once, so repeated equal values are dropped.
        assertEquals(listOf("3"), emissions(property(flowOf("3", "3")) { "current" }.flow))
        runBlocking {
            // The source already holds 3 from the line above, so the state flow starts at 3 + 1 =
            // 4.
            val stateFlow = source.transformToProperty { it + 1 }.stateFlow(this)
            assertEquals(4, stateFlow.value)
            source.value = 9
            assertEquals(10, stateFlow.first { it == 10 })
            // Cancelling the children stops the coroutine that keeps the state flow updated, so
            // runBlocking can finish.
            coroutineContext.cancelChildren()
        }
    }

    @Test
    fun `combine joins two to six properties and any number`() {
        val a = MutableStateFlow(1)
        val p = a.asProperty()
        val c = propertyOf(10)
        val two = combine(p, c) { x, y -> x + y }
        val three = combine(p, c, c) { x, y, z -> x + y + z }
        val four = combine(p, c, c, c) { w, x, y, z -> w + x + y + z }
        val five = combine(p, c, c, c, c) { v, w, x, y, z -> v + w + x + y + z }
        val six = combine(p, c, c, c, c, propertyOf("x")) { u, v, w, x, y, z -> "${u + v + w + x + y}$z" }
        val many = combine(listOf(p, c, c)) { it.sum() }
        // With p = 1 and c = 10: 1+10 = 11, 1+20 = 21, 1+30 = 31, 1+40 = 41, "41x", and the list
        // form gives 1+10+10 = 21.
        assertEquals(listOf(11, 21, 31, 41, "41x", 21), listOf(two, three, four, five, six, many).map { it.value })
        assertEquals(listOf("41x", "42x"), emissions(six.flow, { a.value = 2 }))
        // The source still holds 2 from the line above, so the first value is 2+20 = 22; setting 3
        // gives 23.
        assertEquals(listOf(22, 23), emissions(many.flow, { a.value = 3 }))
        // Combining an empty list still emits once, with the transform applied to no values: 0.
        assertEquals(listOf(0), emissions(combine(emptyList<Property<Int>>()) { it.sum() }.flow))
    }

    @Test
    fun `filter, latest, sums, times and propertyOf`() {
        val flags = mapOf(1 to MutableStateFlow(true), 2 to MutableStateFlow(false), 3 to MutableStateFlow(true))
        val filtered = propertyOf(listOf(1, 2, 3)).filter { flags.getValue(it).asProperty() }
        // Only items whose flag property is true are kept, so 2 is missing until its flag turns
        // true.
        assertEquals(listOf(listOf(1, 3), listOf(1, 2, 3)), emissions(filtered.flow, { flags.getValue(2).value = true }))
        assertEquals(listOf(1, 2, 3), filtered.value)

        val inner = MutableStateFlow(propertyOf(1))
        val latest = inner.asProperty().latest()
        assertEquals(listOf(1, 5), emissions(latest.flow, { inner.value = propertyOf(5) }))

        val items = propertyOf(listOf(1.5, 2.0, null))
        // The null element's selector returns null and adds nothing: 1.5 + 2.0 = 3.5.
        assertEquals(3.5, items.sumOfDouble { it?.let(::propertyOf) }.value)
        assertEquals(listOf(0.0), emissions(propertyOf(emptyList<Double>()).sumOfDouble(::propertyOf).flow))
        assertEquals(listOf(6), emissions(propertyOf(listOf(1, 2, 3)).sumOfInt(::propertyOf).flow))
        assertEquals(7.5, (propertyOf(2.5) * propertyOf(3)).value)

        // Two calls with 0.0 return one shared instance. An Int 0 gives a distinct one.
        assertSame(propertyOf(0.0), propertyOf(0.0))
        assertNotSame<Property<*>>(propertyOf(0.0), propertyOf(0))
        assertEquals(0, propertyOf(0).value)
    }

    @Test
    fun `flow helpers combine the latest values and follow changes`() {
        val sum = { values: Array<Any?> -> values.sumOf { it as Int } }
        // All three flow classes take the source flows and a transform of the array of their
        // latest values. Each must give 1+2 = 3, then 5+2 = 7.
        val combines = listOf(::CombineEvenIfEmptyFlow, ::CombineInlinedFlow, ::CombineToPropertyFlow)
        for (combine in combines) {
            val a = MutableStateFlow<Any?>(1)
            assertEquals(listOf<Any?>(3, 7), emissions(combine(arrayOf(a, flowOf(2)), sum), { a.value = 5 }))
        }

        val flag = MutableStateFlow(false)
        // Flags line up with the items by position: [false, true] keeps "b", and [true, true]
        // keeps both.
        assertEquals(listOf(listOf("b"), listOf("a", "b")),
            emissions(FilteredCombineFlow(arrayOf(flag, flowOf(true)), listOf("a", "b")), { flag.value = true }))

        val double = MutableStateFlow(1.5)
        // 1.5+0.5 = 2.0, then 2.5+0.5 = 3.0.
        assertEquals(listOf(2.0, 3.0), emissions(SumOfDoubleFlow(arrayOf(double, flowOf(0.5))), { double.value = 2.5 }))
        val int = MutableStateFlow(1)
        assertEquals(listOf(3, 5), emissions(SumOfIntCombineFlow(arrayOf(int, flowOf(2))), { int.value = 3 }))
    }

    @Test
    fun `collectors pass every value mapped downstream`() = runBlocking {
        val received = mutableListOf<Any?>()
        val downstream = FlowCollector<Any?> { received += it }
        // Each value is mapped before it reaches the downstream collector, so 1 and 2 arrive as 10
        // and 20.
        MappingCollector<Int>(downstream) { it * 10 }.apply { emit(1); emit(2) }
        TransformToPropertyCollector<Int>(downstream) { "v$it" }.emit(3)
        assertEquals(listOf<Any?>(10, 20, "v3"), received)
    }
}
