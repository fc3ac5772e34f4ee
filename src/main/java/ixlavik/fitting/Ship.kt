/*
 * Exposes a ship's fitting-related attributes as properties and decides whether a module type can
 * be fitted. canFit first defers to the ship type's own rule, then checks hardpoints through
 * derived boolean properties. canFitModuleDependencies lists those properties, so callers can
 * recompute fit eligibility when they change. The fit reference is lateinit and must be assigned
 * before it is read.
 */
package ixlavik.fitting

import eve.data.Attributes
import eve.data.ModuleType
import eve.data.ShipType

internal class Ship(attributes: Attributes, type: ShipType) : EveItem<ShipType>(attributes, type), FitItem {
    override lateinit var fit: Fit
        internal set

    /**
     * True only when the count is above zero, e.g. 0 hardpoints gives false and 2 gives true.
     */
    private val hasTurretHardpoints: Property<Boolean> by lazy { turretHardpoints.map { it > 0 } }
    private val hasLauncherHardpoints: Property<Boolean> by lazy { launcherHardpoints.map { it > 0 } }

    // The properties on which the result of canFit depends
    val canFitModuleDependencies: Collection<Property<*>> = listOf(hasTurretHardpoints, hasLauncherHardpoints)

    val cpuOutput get() = property(attributes.cpuOutput)
    val powerOutput get() = property(attributes.powerOutput)
    val calibration get() = property(attributes.calibration)
    val turretHardpoints get() = property(attributes.turretHardpoints)
    val launcherHardpoints get() = property(attributes.launcherHardpoints)
    val cargoCapacity get() = property(attributes.capacity)
    val droneCapacity get() = property(attributes.droneCapacity)
    val droneBandwidth get() = property(attributes.droneBandwidth)
    val radius get() = property(attributes.radius)
    val warpCapacitorNeed get() = property(attributes.warpCapacitorNeed)
    val maxLockedTargets get() = property(attributes.maxLockedTargets)
    val jumpDriveConsumptionAmount get() = propertyOrNull(attributes.jumpDriveConsumptionAmount)
    val warpSpeed get() = property(attributes.warpSpeedMultiplier)
    val remoteRepairEffectiveness get() = property(attributes.remoteRepairImpedance)
    val remoteAssistanceEffectiveness get() = property(attributes.remoteAssistanceImpedance)
    val pilotSecurityStatus get() = propertyOrNull(attributes.pilotSecurityStatus)

    /**
     * Writes the value through the given modification scope as a pinned value rather than
     * assigning a property directly.
     */
    fun setPilotSecurityStatus(modificationScope: FittingEngine.ModificationScope, securityStatus: Double) =
        modificationScope.setPinnedPropertyValue(this, attributes.pilotSecurityStatus, securityStatus)

    fun canFit(moduleType: ModuleType, ignoreHardpointRequirementsIfUsesSubsystems: Boolean = false): Boolean {
        if (!type.canFit(moduleType)) {
            return false
        }
        // Hardpoint checks are skipped only when the ship uses subsystems and the caller passes
        // true. For example, a subsystem ship checked with the flag false still rejects a turret
        // module when it has no turret hardpoints.
        if (!type.usesSubsystems || !ignoreHardpointRequirementsIfUsesSubsystems) {
            if (moduleType.takesTurretHardpoint && !hasTurretHardpoints.value) {
                return false
            }
            if (moduleType.takesLauncherHardpoint && !hasLauncherHardpoints.value) {
                return false
            }
        }
        return true
    }
}
