/*
 * Tests the fitting engine end to end on the example data. Each test creates fits and changes them
 * only inside modify blocks, then compares property and flow values with figures traced from the
 * data. They cover skills and pinned values, effect application and stacking, module states,
 * fitting resources, firepower and module outputs, group limits, full reversal on removal, missing
 * data and the printed example.
 */
package ixlavik.fitting

import eve.data.AttributeValue
import eve.data.AttributeValues
import eve.data.DamageType
import eve.data.SensorType
import eve.data.ShipType
import ixlavik.fitting.ExampleData.afterburner
import ixlavik.fitting.ExampleData.armorImplant
import ixlavik.fitting.ExampleData.armorRepairer
import ixlavik.fitting.ExampleData.crystal
import ixlavik.fitting.ExampleData.defender
import ixlavik.fitting.ExampleData.defenderLauncher
import ixlavik.fitting.ExampleData.duration
import ixlavik.fitting.ExampleData.frigate
import ixlavik.fitting.ExampleData.heatSink
import ixlavik.fitting.ExampleData.hobgoblin
import ixlavik.fitting.ExampleData.laser
import ixlavik.fitting.ExampleData.launcher
import ixlavik.fitting.ExampleData.maxVelocity
import ixlavik.fitting.ExampleData.miner
import ixlavik.fitting.ExampleData.neutralizer
import ixlavik.fitting.ExampleData.rig
import ixlavik.fitting.ExampleData.rocket
import ixlavik.fitting.ExampleData.rofMultiplier
import ixlavik.fitting.ExampleData.shuttle
import ixlavik.fitting.ExampleData.web
import ixlavik.fitting.Module.State
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FittingEngineTest {
    private val engine = FittingEngine(ExampleData.eveData)

    /**
     * All changes go through this wrapper, which returns whatever the block returns.
     */
    private fun <R> modify(block: FittingEngine.ModificationScope.() -> R) = engine.modify(block)

    private fun newFit(shipType: ShipType = frigate) = modify { newFit(shipType) }

    @Test
    fun `a new fit has its ship's stats, skills applied and the pinned values`() {
        val fit = newFit()
        val ship = fit.ship
        // Skill level 5 at 5% a level gives 150 × 1.25.
        assertEquals(150 * 1.25, ship.cpuOutput.value)
        assertEquals(listOf(300.0, 2, 0.0), listOf(ship.property(maxVelocity).value, ship.turretHardpoints.value, ship.pilotSecurityStatus?.value))
        // The frigate data has no jump drive attribute, so the property is null rather than a
        // failure.
        assertNull(ship.jumpDriveConsumptionAmount)
        modify {
            ship.setPilotSecurityStatus(this, -5.0)
            // Pinning the skill level at 4 drops the bonus to 20%, and CPU output follows to 180.
            setPinnedPropertyValue(fit.skills.first { it.type == ExampleData.cpuManagement }, ExampleData.skillLevel, 4.0)
        }
        assertEquals(-5.0, ship.pilotSecurityStatus?.value)
        assertEquals(150 * 1.2, ship.cpuOutput.value)
    }

    @Test
    fun `fitted items apply their effects and receive those already there`() {
        val fit = newFit()
        val (laserModule, repairer) = modify {
            fit.fitImplant(armorImplant, 0)
            fit.fitModule(laser, 0, crystal) to fit.fitModule(armorRepairer, 0)
        }
        // the skill and the implant act on modules fitted after them
        assertEquals(12500.0, laserModule.optimalRange?.value)
        // 100 repaired plus the implant's 5%.
        assertEquals(105.0, repairer.armorHpRepaired?.value)
        // The crystal's 45, not the laser's own 18.
        assertEquals(45.0, laserModule.volleyDamageByType[DamageType.EM]?.value)
        modify { fit.fitModule(rig, 0) }
        // 300 × 1.1 is compared with a tolerance, since the result is a floating-point product.
        assertEquals(330.0, fit.ship.property(maxVelocity).value, 1e-9)

        // the stronger heat sink counts in full, the weaker one is penalized
        modify {
            fit.fitModule(heatSink, 1)
            // Pinned at 0.8, the second sink is the stronger one and counts in full. The 0.9 sink
            // takes stacking index 1: 2000 × 0.8 × (1 − 0.1 × 0.87) ≈ 1461.
            setPinnedPropertyValue(fit.fitModule(heatSink, 2), rofMultiplier, 0.8)
        }
        assertEquals(2000 * 0.8 * (1 - 0.1 * stackingPenaltyFactor(1)), laserModule.property(duration).value, 1e-9)
        val drones = modify { fit.addDroneGroup(hobgoblin, 2) }
        assertEquals(listOf(drones), fit.droneGroups.value)
    }

    @Test
    fun `module states switch the effects of each category`() {
        val fit = newFit()
        val (laserModule, sink, booster) = modify { listOf(fit.fitModule(laser, 0), fit.fitModule(heatSink, 0), fit.fitModule(afterburner, 0)) }
        val velocity = fit.ship.property(maxVelocity)
        // Each state is set in its own modification, and velocity is read after it.
        val speeds = listOf(State.ONLINE, State.ACTIVE, State.OVERLOADED, State.OFFLINE).map {
            modify { booster.setState(it) }
            velocity.value
        }
        // Online adds nothing, active adds 100%, overload raises the bonus to 150%, and offline
        // removes it all.
        assertEquals(listOf(300.0, 600.0, 750.0, 300.0), speeds)
        // Only the heat sink's ONLINE effect applies, so the laser's 2000 becomes 1800 while the
        // laser itself is only online.
        assertEquals(1800.0, laserModule.property(duration).value)
        modify { sink.setState(State.OFFLINE); laserModule.setState(State.ACTIVE) }
        assertEquals(2000.0, laserModule.property(duration).value)
        // The loop left the afterburner OFFLINE and the sink was just turned off, so only the
        // laser remains in each list.
        assertEquals(listOf(laserModule), fit.modules.online.value)
        assertEquals(listOf(laserModule), fit.modules.active.value)
    }

    @Test
    fun `fitting use against the ship's outputs`() {
        val fit = newFit()
        modify {
            fit.fitModule(laser, 0); fit.fitModule(launcher, 1); fit.fitModule(defenderLauncher, 2)
            fit.fitModule(web, 0).setState(State.OFFLINE)
            fit.fitModule(rig, 0); fit.fitModule(rig, 1)
        }
        // CPU 10 + 20 + 15 leaves out the offline web's 25, and power is 8 + 4 + 2. The two rigs
        // take 2 × 150 calibration, and both launchers take launcher hardpoints.
        assertEquals(listOf(45.0, 14.0, 300, 1, 2), listOf(fit.cpuUsed.value, fit.powerUsed.value,
            fit.calibrationUsed.value, fit.turretHardpointsUsed.value, fit.launcherHardpointsUsed.value))
        val shuttleFit = newFit(shuttle)
        assertTrue(fit.ship.canFit(laser))
        assertFalse(shuttleFit.ship.canFit(rig)) // restricted to other ship groups
        assertFalse(shuttleFit.ship.canFit(launcher)) // no launcher hardpoints
        assertTrue(shuttleFit.ship.canFit(web))
    }

    @Test
    fun `firepower and module stats`() {
        val fit = newFit()
        val modules = modify {
            listOf(fit.fitModule(laser, 0, crystal), fit.fitModule(launcher, 1, rocket), fit.fitModule(defenderLauncher, 2, defender),
                fit.fitModule(neutralizer, 3), fit.fitModule(armorRepairer, 0)).onEach { it.setState(State.ACTIVE) }
        }
        // Laser 60 per 2 s plus rocket 40 per 4 s; the defender launcher's damage is not counted.
        assertEquals(60 / 2.0 + 40 / 4.0, fit.weaponDps.value, 1e-9)
        assertEquals(100.0, fit.weaponVolleyDamage.value)
        // The defender launcher's own DPS is still 50 over 4 s.
        assertEquals(50 / 4.0, modules[2].dps?.value)
        assertEquals(0.75, modules[0].damageProportionByType[DamageType.EM]?.value)
        assertNull(modules[0].damageProportionByType[DamageType.KINETIC])
        assertEquals(5.0, modules[3].energyNeutralizedPerSecond?.value)
        assertEquals(20.0, modules[4].armorHpRepairedPerSecond?.value)
        // The repairer deals no damage, so it has no DPS.
        assertNull(modules[4].dps)
        assertNull(modules[0].ecmStrength[SensorType.RADAR]) // an attribute the data doesn't define

        val drones = modify { fit.addDroneGroup(hobgoblin, 2) }
        assertEquals(12.5, fit.droneDps.value)
        modify { drones.setSize(5) }
        // Five drones: 5 × 25 / 4 = 31.25.
        assertEquals(31.25, fit.droneDps.value)

        // Removing the neutralizer frees high slot 3 for the miner in the same modification.
        val minerModule = modify { fit.removeModule(modules[3]); fit.fitModule(miner, 3) }
        val mining = minerModule.miningInfo?.value
        assertEquals(6000.0, mining?.amountPerHour)
        // 6000 × 34% × 1.
        assertEquals(2040.0, mining?.residuePerHour!!, 1e-9)
        assertNull(modules[0].miningInfo)
    }

    @Test
    fun `modules over their group's online and active limits`() {
        val fit = newFit()
        val sinks = modify { (0..2).map { fit.fitModule(heatSink, it) } }
        // Three online against maxGroupOnline 2: every sink in the group is listed, not only the
        // third.
        assertEquals(sinks, fit.modulesOverMaxGroupOnline.value)
        modify { sinks[2].setState(State.OFFLINE) }
        // With one sink offline, two online is within the limit.
        assertEquals(emptyList(), fit.modulesOverMaxGroupOnline.value)

        val repairers = modify { fit.removeModule(sinks[1]); (1..2).map { fit.fitModule(armorRepairer, it) } }
        // The repairers start ONLINE, so the active limit is not reached yet.
        assertEquals(emptyList(), fit.modulesOverMaxGroupActive.value)
        modify { repairers.forEach { it.setState(State.ACTIVE) } }
        // Two active against maxGroupActive 1 lists both.
        assertEquals(repairers, fit.modulesOverMaxGroupActive.value)
    }

    @Test
    fun `removing an item returns every value it changed`() {
        val fit = newFit()
        modify { fit.fitModule(laser, 0); fit.fitImplant(armorImplant, 0); fit.fitModule(armorRepairer, 0) }
        // Snapshots every property's value and how much its modifier storage has allocated.
        // Leftovers from removed items then show up even where values match.
        fun state() = fit.items.flatMap { it.properties.all }.associateWith { it.value to it.modifiers.memoryAllocations() }
        val before = state()
        modify {
            val sink = fit.fitModule(heatSink, 1)
            val rigModule = fit.fitModule(rig, 0)
            val implant = fit.fitImplant(armorImplant, 1)
            val drones = fit.addDroneGroup(hobgoblin, 3)
            fit.removeModule(sink); fit.removeModule(rigModule); fit.removeImplant(implant); fit.removeDroneGroup(drones)
        }
        // Adding and removing in one modification must leave both values and allocations as they
        // were.
        assertEquals(before, state())
    }

    @Test
    fun `missing data, unknown attributes and empty racks`() {
        val fit = newFit(shuttle)
        assertEquals(emptyList(), fit.modules.high.value)
        assertEquals(0.0, fit.cpuUsed.value)
        // Even the flow's first emission is an empty list.
        assertEquals(emptyList(), runBlocking { fit.modules.all.flow.first() })
        // The shuttle has no calibration attribute, and this non-null accessor throws, unlike the
        // nullable ones.
        assertFailsWith<IllegalArgumentException> { fit.ship.calibration }
        // The shuttle has no high slots, so index 0 is out of range.
        assertFailsWith<IndexOutOfBoundsException> { modify { fit.fitModule(laser, 0) } }

        val unknownAttribute = AttributeValues(listOf(AttributeValue(999, 1.0)))
        // Id 999 is not an attribute of the example data, so building a fit of this ship fails.
        assertFailsWith<IllegalArgumentException> { newFit(ShipType(3, "Broken", 25, unknownAttribute)) }
    }

    @Test
    fun `the example prints figures computed from its data`() {
        val output = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(output))
        // The finally block restores standard output even if the example throws.
        try { main() } finally { System.setOut(stdout) }
        val lines = output.toString().lines()
        // 187.5 is the skill-boosted CPU output. The DPS line adds 2 × 60 / 1.8 and 40 / 3.6 under
        // the heat sink's 0.9, plus 2 × 25 / 4 from the drones.
        assertEquals("CPU: 95.0 / 187.5", lines[0])
        assertEquals("Weapon DPS: 77.78, drone DPS: 12.50", lines[5])
    }
}
