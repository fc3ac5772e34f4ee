/*
 * Tests remote effects between two frigate fits on one engine: hostile, friendly and command
 * effects from the source fit applied to the target fit. Each case changes the fits inside
 * engine.modify blocks and then reads target property values. The expected numbers come from
 * ExampleData; the target's base maximum velocity is 300 and a working web halves it. The last
 * case snapshots every target property and checks that removing the effects restores it exactly.
 */
package ixlavik.fitting

import ixlavik.fitting.ExampleData.burstStrength
import ixlavik.fitting.ExampleData.commandBurst
import ixlavik.fitting.ExampleData.frigate
import ixlavik.fitting.ExampleData.hobgoblin
import ixlavik.fitting.ExampleData.laser
import ixlavik.fitting.ExampleData.maxTargetRange
import ixlavik.fitting.ExampleData.maxVelocity
import ixlavik.fitting.ExampleData.remoteSensorBooster
import ixlavik.fitting.ExampleData.shieldCapacity
import ixlavik.fitting.ExampleData.trackingDisruptor
import ixlavik.fitting.ExampleData.web
import ixlavik.fitting.Module.State
import kotlin.test.Test
import kotlin.test.assertEquals

class RemoteEffectsTest {
    private val engine = FittingEngine(ExampleData.eveData)
    private val source = engine.modify { newFit(frigate) }
    private val target = engine.modify { newFit(frigate) }
    /**
     * Read after each modify block to see whether the web currently applies.
     */
    private val velocity = target.ship.property(maxVelocity)

    private fun <R> modify(block: FittingEngine.ModificationScope.() -> R) = engine.modify(block)

    /**
     * Always fits the module on the source fit and switches it to ACTIVE, so it can act on the
     * target.
     */
    private fun FittingEngine.ModificationScope.activeModule(type: eve.data.ModuleType, slot: Int) =
        source.fitModule(type, slot).also { it.setState(State.ACTIVE) }

    @Test
    fun `a hostile effect acts while enabled, affecting and the module active`() {
        val (effect, webModule) = modify {
            val webModule = activeModule(web, 0)
            addHostileEffect(target, source).also { it.setAffectingModules(setOf(webModule)) } to webModule
        }
        assertEquals(listOf(effect), target.hostileEffects.value)
        assertEquals(150.0, velocity.value)
        // The changes run in order and build on each other. Disabling the effect, having no
        // affecting modules, or having the web only ONLINE each leaves the speed at 300.
        // OVERLOADED counts as working, so it drops to 150 again.
        val velocities = listOf<FittingEngine.ModificationScope.() -> Unit>(
            { effect.setEnabled(false) },
            { effect.setEnabled(true); effect.setAffectingModules(emptySet()) },
            { effect.setAffectingModules(setOf(webModule)); webModule.setState(State.ONLINE) },
            { webModule.setState(State.OVERLOADED) },
        ).map { modify(it); velocity.value }
        assertEquals(listOf(300.0, 300.0, 300.0, 150.0), velocities)
    }

    @Test
    fun `a friendly effect assists the target, and carries no offensive effect`() {
        modify {
            val modules = setOf(activeModule(remoteSensorBooster, 0), activeModule(web, 1))
            addFriendlyEffect(target, source).setAffectingModules(modules)
        }
        // The booster raises the target range to 25000. The web in the same friendly effect leaves
        // velocity at 300.
        assertEquals(25000.0, target.ship.property(maxTargetRange).value)
        assertEquals(300.0, velocity.value)
    }

    @Test
    fun `a drone group acts once per drone`() {
        val drones = modify { source.addDroneGroup(hobgoblin, 3) }
        modify { addHostileEffect(target, source).setAffectingDrones(setOf(drones)) }
        // Three drones give 270 and one drone gives 290, so the effect scales with the group size.
        assertEquals(270.0, velocity.value)
        modify { drones.setSize(1) }
        assertEquals(290.0, velocity.value)
    }

    @Test
    fun `modules fitted later on either side take part`() {
        val effect = modify { addHostileEffect(target, source) }
        // The effect is created empty and gets its modules in a later block. The laser is fitted
        // on the target only after that.
        modify { effect.setAffectingModules(setOf(activeModule(trackingDisruptor, 0), activeModule(web, 1))) }
        val laserModule = modify { target.fitModule(laser, 0) }
        // The disruptor cuts the laser's 12500 optimal range by a factor of 0.7. The range is
        // nullable, so null would fail the comparison.
        assertEquals(12500 * 0.7, laserModule.optimalRange?.value)
        assertEquals(150.0, velocity.value)
    }

    @Test
    fun `the strongest command burst reaches the target's ship`() {
        val shield = target.ship.property(shieldCapacity)
        modify { activeModule(commandBurst, 0); addCommandEffect(target, source) }
        // The tolerance absorbs floating-point rounding in the burst calculation.
        assertEquals(600.0, shield.value, 1e-9)
        // Pinning burst strength to 30 makes this burst stronger; only the strongest burst counts,
        // so removing it returns the shield to 600.
        val stronger = modify { activeModule(commandBurst, 1).also { setPinnedPropertyValue(it, burstStrength, 30.0) } }
        assertEquals(650.0, shield.value, 1e-9)
        modify { source.removeModule(stronger) }
        assertEquals(600.0, shield.value, 1e-9)
    }

    @Test
    fun `removing a remote effect or its source module returns every value`() {
        // Maps each target property to its value and its modifiers' allocation count, so leftover
        // modifiers would show up even when values match.
        fun state() = target.items.flatMap { it.properties.all }.associateWith { it.value to it.modifiers.memoryAllocations() }
        // Fitted before the snapshot so the disruptor has laser properties to change.
        modify { target.fitModule(laser, 0) }
        val before = state()
        val (hostile, command, webModule) = modify {
            val modules = listOf(activeModule(web, 0), activeModule(trackingDisruptor, 1), activeModule(commandBurst, 2))
            val hostile = addHostileEffect(target, source).also { it.setAffectingModules(modules.toSet()) }
            Triple(hostile, addCommandEffect(target, source), modules[0])
        }
        modify { source.removeModule(webModule) }
        // Removing the web from the source also drops it from the effect, leaving exactly the
        // source's remaining medium-slot modules.
        assertEquals(source.modules.medium.value.toSet(), hostile.affectingModules.value)
        modify { removeHostileEffect(hostile); removeCommandEffect(command) }
        assertEquals(before, state())
        assertEquals(emptyList(), target.hostileEffects.value + target.commandEffects.value)
    }
}
