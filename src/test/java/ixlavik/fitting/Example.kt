/*
 * Builds one frigate fit inside a single engine modification and prints each fitting resource used
 * against the ship's output, then the weapon and drone DPS. The fit has two lasers and a launcher
 * set active, plus a web, a heat sink, a rig and two drones.
 */
package ixlavik.fitting

import ixlavik.fitting.ExampleData.crystal
import ixlavik.fitting.ExampleData.heatSink
import ixlavik.fitting.ExampleData.hobgoblin
import ixlavik.fitting.ExampleData.laser
import ixlavik.fitting.ExampleData.launcher
import ixlavik.fitting.ExampleData.rig
import ixlavik.fitting.ExampleData.rocket
import ixlavik.fitting.ExampleData.web

/**
 * Fits a ship of the example data and prints what its fitting uses against its outputs, and its DPS.
 */
fun main() {
    val engine = FittingEngine(ExampleData.eveData)
    val fit = engine.modify {
        newFit(ExampleData.frigate).apply {
            fitModule(laser, 0, crystal).setState(Module.State.ACTIVE)
            fitModule(laser, 1, crystal).setState(Module.State.ACTIVE)
            fitModule(launcher, 2, rocket).setState(Module.State.ACTIVE)
            fitModule(web, 0)
            // Left ONLINE, the heat sink shortens every module's cycle by 0.9, which lifts the
            // weapon DPS to 77.78.
            fitModule(heatSink, 0)
            fitModule(rig, 0)
            addDroneGroup(hobgoblin, 2)
        }
    }
    val ship = fit.ship
    // CPU used sums the lasers, launcher, web and heat sink: 10 + 10 + 20 + 25 + 30 = 95. The test
    // checks this as the first printed line and the DPS as the sixth, so keep the order.
    println("CPU: %.1f / %.1f".format(fit.cpuUsed.value, ship.cpuOutput.value))
    println("Power: %.1f / %.1f".format(fit.powerUsed.value, ship.powerOutput.value))
    println("Calibration: ${fit.calibrationUsed.value} / ${ship.calibration.value}")
    println("Turret hardpoints: ${fit.turretHardpointsUsed.value} / ${ship.turretHardpoints.value}")
    println("Launcher hardpoints: ${fit.launcherHardpointsUsed.value} / ${ship.launcherHardpoints.value}")
    println("Weapon DPS: %.2f, drone DPS: %.2f".format(fit.weaponDps.value, fit.droneDps.value))
}
