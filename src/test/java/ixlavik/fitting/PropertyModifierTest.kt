/*
 * Tests property modifiers in isolation. Each modifier takes its value from a property of a
 * one-attribute skill and is applied to a raw starting value at a stacking index, returning an
 * Application. The tests check every operation's result and how a penalized group weakens with the
 * index. They also check how drone-group size multiplies a modifier and how the per-operation
 * modifier store grows and shrinks.
 */
package ixlavik.fitting

import eve.data.AttributeModifier.Operation
import eve.data.SkillType
import ixlavik.fitting.ExampleData.attributes
import ixlavik.fitting.ExampleData.maxVelocity
import ixlavik.fitting.ExampleData.rofMultiplier
import ixlavik.fitting.ExampleData.speedFactor
import ixlavik.fitting.ExampleData.values
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PropertyModifierTest {
    /**
     * A throwaway skill whose only attribute holds the given value, used as a modifier's source or
     * target.
     */
    private fun propertyWith(value: Double) =
        Skill(attributes, SkillType(0, "Test", 0, values(rofMultiplier to value))).property(rofMultiplier)

    /**
     * The default group 0 is unpenalized, while group 1 in these tests takes the stacking penalty.
     * The activator keeps the modifier always on.
     */
    private fun modifier(operation: Operation, by: AttributeProperty<*>, group: Int = 0, on: AttributeProperty<*> = propertyWith(1.0)) =
        PropertyModifier(operation, by, on, AlwaysActiveEffectActivator, group)

    @Test
    fun `every operation gives its value`() {
        val four = propertyWith(4.0)
        val results = Operation.values().associateWith { modifier(it, four).apply(100.0, 0).newValue }
        // Applied to 100 with modifying value 4: ADD_PERCENT gives 100 × 1.04 and MULTIPLY_PERCENT
        // gives 100 × 4 / 100. SET_MAX_ABS keeps 100 because 4 is smaller in magnitude, and
        // UNHANDLED changes nothing.
        assertEquals(mapOf(Operation.PRE_MULTIPLY to 400.0, Operation.ADD to 104.0, Operation.SUBTRACT to 96.0,
            Operation.POST_MULTIPLY to 400.0, Operation.POST_DIVIDE to 25.0, Operation.ADD_PERCENT to 104.0,
            Operation.MULTIPLY_PERCENT to 4.0, Operation.SET to 4.0, Operation.SET_MAX_ABS to 100.0,
            Operation.UNHANDLED to 100.0), results)
        assertTrue(modifier(Operation.SET, four).apply(100.0, 0).overwrites)
        val setMaxAbs = modifier(Operation.SET_MAX_ABS, propertyWith(-200.0)).apply(100.0, 0)
        // -200 outweighs 100 in magnitude, so it is taken and marked as overwriting, with a
        // stacking index increase of 1.
        assertEquals(PropertyModifier.Application(-200.0, -200.0, true, 1), setMaxAbs)
        // When the existing value wins, no modifying value is reported.
        assertNull(modifier(Operation.SET_MAX_ABS, four).apply(100.0, 0).modifyingValue)
    }

    @Test
    fun `a penalized modifier weakens with its stacking index`() {
        val bonus = modifier(Operation.POST_MULTIPLY, propertyWith(0.5), group = 1)
        assertEquals(50.0, bonus.apply(100.0, 0).newValue)
        // The factor at index 2 is about 0.57: 100 × (1 − 0.5 × 0.57) ≈ 71.5.
        assertEquals(100 * (1 - 0.5 * stackingPenaltyFactor(2)), bonus.apply(100.0, 2).newValue, 1e-9)
        // ADD_PERCENT 10 at index 1: 100 × (1 + 0.1 × 0.87) ≈ 108.7.
        assertEquals(100 * (1 + 10 * stackingPenaltyFactor(1) / 100),
            modifier(Operation.ADD_PERCENT, propertyWith(10.0), group = 1).apply(100.0, 1).newValue, 1e-9)
        // unpenalized, the same modifier keeps its full strength at any index
        assertEquals(50.0, modifier(Operation.POST_MULTIPLY, propertyWith(0.5)).apply(100.0, 2).newValue)
        assertEquals(1.0, stackingPenaltyFactor(0))
    }

    @Test
    fun `a drone group applies once per drone, but once on itself`() {
        // Two fits in one modification: the drone group comes from one, the target ship from the
        // other.
        val (droneGroup, ship) = FittingEngine(ExampleData.eveData).modify {
            newFit(ExampleData.frigate).addDroneGroup(ExampleData.hobgoblin, 3) to newFit(ExampleData.frigate).ship
        }
        val onShip = modifier(Operation.ADD, droneGroup.property(speedFactor), on = ship.property(maxVelocity))
        // Three drones at -10 each give 100 − 30 = 70, and the stacking index advances by 3.
        assertEquals(PropertyModifier.Application(-30.0, 70.0, stackingIndexIncrease = 3), onShip.apply(100.0, 0))
        // Resizing returns true because this modifier scales with the group size.
        assertTrue(onShip.setDroneGroupSize(5))
        assertEquals(50.0, onShip.apply(100.0, 0).newValue)
        // unpenalized percent bonuses compound per drone: 100 * 0.9^3
        val percentOnShip = modifier(Operation.ADD_PERCENT, droneGroup.property(speedFactor), on = ship.property(maxVelocity))
        assertEquals(72.9, percentOnShip.apply(100.0, 0).newValue, 1e-9)
        val multiplyPercentOnShip = modifier(Operation.MULTIPLY_PERCENT, droneGroup.property(ExampleData.thermalDamage), on = ship.property(maxVelocity))
        // Thermal damage 25 used as a percent, applied once per drone: 100 × 0.25³.
        assertEquals(100 * 0.25 * 0.25 * 0.25, multiplyPercentOnShip.apply(100.0, 0).newValue, 1e-9)

        val onItself = modifier(Operation.ADD, droneGroup.property(speedFactor), on = droneGroup.property(ExampleData.duration))
        // Acting on the group itself, it does not scale, so resizing reports no change and it
        // still applies once.
        assertFalse(onItself.setDroneGroupSize(5))
        assertEquals(PropertyModifier.Application(-10.0, 90.0, stackingIndexIncrease = 1), onItself.apply(100.0, 0))
    }

    @Test
    fun `property modifiers by operation and their memory allocations`() {
        val modifiers = PropertyModifiers()
        // When an operation has no modifier yet, the result is null, not an empty list.
        assertNull(modifiers.get(Operation.ADD))
        val add = modifier(Operation.ADD, propertyWith(1.0))
        modifiers.add(add)
        val before = modifiers.memoryAllocations()
        repeat(2) { modifiers.add(modifier(Operation.SET, propertyWith(1.0))) }
        assertEquals(listOf(add), modifiers.get(Operation.ADD))
        // Adding the SET list raises the allocation measure.
        assertTrue(before < modifiers.memoryAllocations())
        modifiers.remove(add)
        // After removal the ADD list stays, now empty.
        assertEquals(emptyList(), modifiers.get(Operation.ADD))
        assertFalse(modifiers.isEmpty())
        // one list of two against one list of one
        assertTrue(modifiers.memoryAllocations() > before)

        val other = PropertyModifiers()
        other.add(modifier(Operation.ADD, propertyWith(1.0)))
        repeat(3) { other.add(modifier(Operation.SET, propertyWith(1.0))) }
        val twoLists = PropertyModifiers()
        repeat(2) { twoLists.add(modifier(Operation.ADD, propertyWith(1.0))) }
        repeat(2) { twoLists.add(modifier(Operation.SET, propertyWith(1.0))) }
        // [1, 3] against [2, 2]: the first differing size decides
        assertTrue(other.memoryAllocations() < twoLists.memoryAllocations())
        // Sizes come back ascending, so lists of 3 and 1 give [1, 3].
        assertEquals(listOf(1, 3), sortedCollectionSizes(listOf(listOf(1, 2, 3), listOf(4))))
    }
}
