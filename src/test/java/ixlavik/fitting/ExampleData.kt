/*
 * Defines a small game data set in code. Attributes get consecutive ids as they are declared.
 * Ships, modules, charges, a drone, an implant, skills and warfare buffs are then built from
 * attribute-value pairs and from effects made of modifiers. The last line bundles the attributes,
 * skills and warfare buffs into the data the engine is given. Initialization order matters: every
 * attribute must be declared before the attribute table is built from the shared list.
 */
package ixlavik.fitting

import eve.data.Attribute
import eve.data.AttributeModifier
import eve.data.AttributeModifier.AffectedItemType.LAUNCHABLES
import eve.data.AttributeModifier.AffectedItemType.MODULES
import eve.data.AttributeModifier.AffectedItemType.SELF
import eve.data.AttributeModifier.AffectedItemType.SHIP
import eve.data.AttributeModifier.AffectedItemType.WARFARE_BUFFS
import eve.data.AttributeModifier.Operation
import eve.data.AttributeModifier.Operation.ADD
import eve.data.AttributeModifier.Operation.ADD_PERCENT
import eve.data.AttributeModifier.Operation.PRE_MULTIPLY
import eve.data.AttributeModifier.Operation.SET_MAX_ABS
import eve.data.AttributeValue
import eve.data.AttributeValues
import eve.data.Attributes
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.Effect
import eve.data.Effect.Category
import eve.data.EveData
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.ModuleType.SlotType.HIGH
import eve.data.ModuleType.SlotType.LOW
import eve.data.ModuleType.SlotType.MEDIUM
import eve.data.ModuleType.SlotType.RIG
import eve.data.ShipType
import eve.data.SkillType
import eve.data.WarfareBuffsType
import kotlin.math.roundToInt

/**
 * A small data set built in code, shared by the example and the tests.
 */
object ExampleData {
    /**
     * Collects each attribute as it is made. Its size gives the next id, so ids start at 1 and
     * follow declaration order.
     */
    private val all = mutableListOf<Attribute<*>>()
    private fun <T> attribute(name: String, valueOf: (Double) -> T) = Attribute(all.size + 1, name, false, valueOf).also { all += it }
    private fun double(name: String) = attribute(name) { it }
    /**
     * Integer attributes round the stored double, so 2 is kept as 2.0 and read back as 2.
     */
    private fun int(name: String) = attribute(name) { it.roundToInt() }

    val cpuOutput = double("cpuOutput")
    val powerOutput = double("powerOutput")
    val calibration = int("calibration")
    val turretHardpoints = int("turretHardpoints")
    val launcherHardpoints = int("launcherHardpoints")
    val highSlots = int("highSlots")
    val medSlots = int("medSlots")
    val lowSlots = int("lowSlots")
    val rigSlots = int("rigSlots")
    val pilotSecurityStatus = double("pilotSecurityStatus")
    val maxVelocity = double("maxVelocity")
    val maxTargetRange = double("maxTargetRange")
    val shieldCapacity = double("shieldCapacity")
    val cpuNeed = double("cpuNeed")
    val powerNeed = double("powerNeed")
    val calibrationNeed = int("calibrationNeed")
    val maxGroupOnline = int("maxGroupOnline")
    val maxGroupActive = int("maxGroupActive")
    val duration = double("duration")
    val optimalRange = double("optimalRange")
    val emDamage = double("emDamage")
    val thermalDamage = double("thermalDamage")
    val kineticDamage = double("kineticDamage")
    val armorDamageAmount = double("armorDamageAmount")
    val energyNeutralizerAmount = double("energyNeutralizerAmount")
    val miningAmount = double("miningAmount")
    val miningResidueProbability = double("miningResidueProbability")
    val miningResidueVolumeMultiplier = double("miningResidueVolumeMultiplier")
    val speedFactor = double("speedFactor")
    val optimalRangeBonus = double("optimalRangeBonus")
    val targetingRangeBonus = double("targetingRangeBonus")
    val velocityBonus = double("velocityBonus")
    val overloadBonus = double("overloadBonus")
    val rofMultiplier = double("rofMultiplier")
    val rangeBonus = double("rangeBonus")
    val cpuOutputBonus = double("cpuOutputBonus")
    val armorRepairBonus = double("armorRepairBonus")
    val burstStrength = double("burstStrength")
    val warfareBuffValue = double("warfareBuffValue")
    val skillLevel = int("skillLevel")
    /**
     * Object initializers run top to bottom, so this sees the list holding every attribute
     * declared above it.
     */
    val attributes = Attributes(all)

    /**
     * Every value becomes a Double keyed by attribute id. An id outside the table makes a new fit
     * fail, as the tests show with 999.
     */
    fun values(vararg values: Pair<Attribute<*>, Number>) =
        AttributeValues(values.map { (attribute, value) -> AttributeValue(attribute.id, value.toDouble()) })

    /**
     * Only offensive or assistive effects are projected; with both defaults false, the effect is
     * not projected.
     */
    fun effect(category: Category, vararg modifiers: AttributeModifier, offensive: Boolean = false, assistive: Boolean = false) =
        Effect(category, modifiers.toList(), isProjected = offensive || assistive, isOffensive = offensive, isAssistive = assistive)

    /**
     * Reads as: on the affected items, change the modified attribute by the modifying attribute's
     * value, using the operation. The web below, for example, adds -50% to a ship's maxVelocity.
     */
    fun modifier(affected: AttributeModifier.AffectedItemType, modified: Attribute<*>, modifying: Attribute<*>, operation: Operation) =
        AttributeModifier(affected, modified, modifying, operation)

    /**
     * Group 25 is the one the rig lists in canFitShipGroupIds, so the rig fits here but not on the
     * shuttle in group 31. Calibration 400 holds two 150-point rigs.
     */
    val frigate = ShipType(1, "Frigate", 25, values(cpuOutput to 150, powerOutput to 50, calibration to 400,
        turretHardpoints to 2, launcherHardpoints to 1, highSlots to 4, medSlots to 3, lowSlots to 3, rigSlots to 2,
        maxVelocity to 300, maxTargetRange to 20000, shieldCapacity to 500, pilotSecurityStatus to 0))
    /** No slots and no hardpoints. */
    val shuttle = ShipType(2, "Shuttle", 31, values(cpuOutput to 10, powerOutput to 1, maxVelocity to 1000,
        turretHardpoints to 0, launcherHardpoints to 0))

    /**
     * A loaded charge's damage replaces its own EM 18 and thermal 12. The 2000 duration turns a
     * 60-damage crystal volley into 30 DPS.
     */
    val laser = ModuleType(10, "Pulse Laser", 53, values(cpuNeed to 10, powerNeed to 8, duration to 2000,
        optimalRange to 10000, emDamage to 18, thermalDamage to 12), slotType = HIGH, takesTurretHardpoint = true,
        durationAttribute = duration, optimalRangeAttribute = optimalRange)
    /**
     * Has no damage of its own, so its damage comes only from a loaded charge: a rocket's 40 over
     * 4000 gives 10 DPS.
     */
    val launcher = ModuleType(11, "Rocket Launcher", 507, values(cpuNeed to 20, powerNeed to 4, duration to 4000),
        slotType = HIGH, takesLauncherHardpoint = true, durationAttribute = duration)
    /**
     * Group 511 matches defenderLauncherGroupId below. The tests show its damage left out of the
     * fit's weapon totals, while its own DPS is still 12.5.
     */
    val defenderLauncher = ModuleType(12, "Defender Launcher", 511, values(cpuNeed to 15, powerNeed to 2, duration to 4000),
        slotType = HIGH, takesLauncherHardpoint = true, durationAttribute = duration)
    /**
     * 60 per 12000 cycle: 5 neutralized per second.
     */
    val neutralizer = ModuleType(13, "Energy Neutralizer", 71, values(cpuNeed to 5, powerNeed to 5,
        energyNeutralizerAmount to 60, duration to 12000), slotType = HIGH, durationAttribute = duration)
    /**
     * 100 per 60000 cycle is 6000 per hour. A residue probability of 34 with multiplier 1 gives
     * 6000 × 0.34 = 2040 residue per hour.
     */
    val miner = ModuleType(14, "Miner", 54, values(miningAmount to 100, duration to 60000,
        miningResidueProbability to 34, miningResidueVolumeMultiplier to 1), slotType = HIGH, durationAttribute = duration)
    /**
     * Projected and offensive, adding -50% to the affected ship's maxVelocity.
     */
    val web = ModuleType(20, "Stasis Webifier", 65, values(cpuNeed to 25, powerNeed to 1, speedFactor to -50), slotType = MEDIUM,
        effects = listOf(effect(Category.PROJECTED, modifier(SHIP, maxVelocity, speedFactor, ADD_PERCENT), offensive = true)))
    val trackingDisruptor = ModuleType(21, "Tracking Disruptor", 291, values(optimalRangeBonus to -30), slotType = MEDIUM,
        effects = listOf(effect(Category.PROJECTED, modifier(MODULES, optimalRange, optimalRangeBonus, ADD_PERCENT), offensive = true)))
    val remoteSensorBooster = ModuleType(22, "Remote Sensor Booster", 290, values(targetingRangeBonus to 25), slotType = MEDIUM,
        effects = listOf(effect(Category.PROJECTED, modifier(SHIP, maxTargetRange, targetingRangeBonus, ADD_PERCENT), assistive = true)))
    /**
     * SET_MAX_ABS keeps whichever value is larger in magnitude, so only the strongest burst's
     * value reaches warfareBuffValue.
     */
    val commandBurst = ModuleType(23, "Command Burst", 1770, values(burstStrength to 20), slotType = MEDIUM,
        effects = listOf(effect(Category.ACTIVE, modifier(WARFARE_BUFFS, warfareBuffValue, burstStrength, SET_MAX_ABS))))
    /**
     * When active, +100% turns 300 into 600. Overloaded, it also raises its own velocityBonus by
     * 50% to 150, giving 750.
     */
    val afterburner = ModuleType(24, "Afterburner", 46, values(cpuNeed to 15, velocityBonus to 100, overloadBonus to 50),
        slotType = MEDIUM, effects = listOf(
            effect(Category.ACTIVE, modifier(SHIP, maxVelocity, velocityBonus, ADD_PERCENT)),
            effect(Category.OVERLOADED, modifier(SELF, velocityBonus, overloadBonus, ADD_PERCENT))))
    /**
     * While online, it multiplies the duration of modules by 0.9. With maxGroupOnline 2, a third
     * online sink puts all three over the limit.
     */
    val heatSink = ModuleType(30, "Heat Sink", 205, values(cpuNeed to 30, powerNeed to 1, rofMultiplier to 0.9, maxGroupOnline to 2),
        slotType = LOW, effects = listOf(effect(Category.ONLINE, modifier(MODULES, duration, rofMultiplier, PRE_MULTIPLY))))
    /**
     * 100 per 5000 cycle is 20 HP per second. maxGroupActive 1 flags a second active repairer
     * together with the first.
     */
    val armorRepairer = ModuleType(31, "Armor Repairer", 62, values(cpuNeed to 10, armorDamageAmount to 100, duration to 5000,
        maxGroupActive to 1), slotType = LOW, durationAttribute = duration)
    /**
     * An ALWAYS effect, so it applies in any state: 300 × 1.1 = 330.
     */
    val rig = ModuleType(40, "Velocity Rig", 774, values(calibrationNeed to 150, velocityBonus to 10), slotType = RIG,
        canFitShipGroupIds = setOf(25), effects = listOf(effect(Category.ALWAYS, modifier(SHIP, maxVelocity, velocityBonus, ADD_PERCENT))))

    /**
     * 60 damage in total, of which EM is 45 / 60 = 0.75.
     */
    val crystal = ChargeType(50, "Crystal", 86, values(emDamage to 45, thermalDamage to 15))
    val rocket = ChargeType(51, "Rocket", 387, values(kineticDamage to 40))
    val defender = ChargeType(52, "Defender", 389, values(kineticDamage to 50))

    /**
     * Each drone deals 25 thermal per 4000 cycle, which is 6.25 DPS. Its projected speedFactor
     * adds -10 per drone to a ship's velocity.
     */
    val hobgoblin = DroneType(60, "Hobgoblin", 100, values(thermalDamage to 25, duration to 4000, speedFactor to -10),
        durationAttribute = duration,
        effects = listOf(effect(Category.PROJECTED, modifier(SHIP, maxVelocity, speedFactor, ADD), offensive = true)))

    /**
     * Adds 5% to each module's armorDamageAmount, so a 100 repairer reads 105.
     */
    val armorImplant = ImplantType(70, "Armor Implant", 300, values(armorRepairBonus to 5),
        effects = listOf(effect(Category.ALWAYS, modifier(MODULES, armorDamageAmount, armorRepairBonus, ADD_PERCENT))))

    /** 5% more CPU output a level. */
    val cpuManagement = SkillType(80, "CPU Management", 150, values(skillLevel to 5, cpuOutputBonus to 5), effects = listOf(
        effect(Category.ALWAYS, modifier(SELF, cpuOutputBonus, skillLevel, PRE_MULTIPLY),
            modifier(SHIP, cpuOutput, cpuOutputBonus, ADD_PERCENT))))
    /** 25% more optimal range for the modules. */
    val sharpshooter = SkillType(81, "Sharpshooter", 150, values(skillLevel to 5, rangeBonus to 25), effects = listOf(
        effect(Category.ALWAYS, modifier(MODULES, optimalRange, rangeBonus, ADD_PERCENT))))

    /** Carries the strongest command burst to the ship's shield. */
    val warfareBuffs = WarfareBuffsType(90, "Warfare Buffs", 1, values(warfareBuffValue to 0), effects = listOf(
        effect(Category.ALWAYS, modifier(SHIP, shieldCapacity, warfareBuffValue, ADD_PERCENT))))

    /**
     * Both skills reach every new fit. CPU Management multiplies its 5% bonus by skill level 5 to
     * get 25%, giving 150 × 1.25 = 187.5 CPU. Sharpshooter's 25% takes laser range from 10000 to
     * 12500.
     */
    val eveData = EveData(attributes, listOf(cpuManagement, sharpshooter), warfareBuffs, defenderLauncherGroupId = 511)
}
