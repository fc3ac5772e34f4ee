/*
 * Models the item types of the game data. Every type carries an id, a name, a group, base
 * attribute values and effects. The sealed hierarchy separates ships, modules and drones, charges,
 * implants, skills and the warfare-buffs carrier. Modules and drones also name which of their
 * attributes hold duration, optimal range, falloff and tracking speed.
 */
package eve.data

sealed class EveItemType(
    val id: Int,
    val name: String,
    val groupId: Int,
    val attributeValues: AttributeValues,
    val effects: List<Effect>,
) {
    override fun toString() = name
}

/**
 * Effects default to none, so a ship built without them contributes no modifiers.
 */
class ShipType(
    id: Int, name: String, groupId: Int, attributeValues: AttributeValues, effects: List<Effect> = emptyList(),
    val usesSubsystems: Boolean = false,
) : EveItemType(id, name, groupId, attributeValues, effects) {
    /**
     * A module that names no ship groups fits any ship.
     */
    fun canFit(moduleType: ModuleType) =
        moduleType.canFitShipGroupIds.isEmpty() || groupId in moduleType.canFitShipGroupIds
}

/**
 * Shared base of modules and drones so that code can treat both alike. Each of the four attribute
 * references may be null.
 */
sealed class ModuleOrDroneType(
    id: Int, name: String, groupId: Int, attributeValues: AttributeValues, effects: List<Effect>,
    val durationAttribute: Attribute<Double>?,
    val optimalRangeAttribute: Attribute<Double>?,
    val falloffRangeAttribute: Attribute<Double>?,
    val trackingSpeedAttribute: Attribute<Double>?,
) : EveItemType(id, name, groupId, attributeValues, effects)

/**
 * An empty canFitShipGroupIds, the default, lets canFit accept every ship group.
 */
class ModuleType(
    id: Int, name: String, groupId: Int, attributeValues: AttributeValues, effects: List<Effect> = emptyList(),
    val slotType: SlotType,
    val takesTurretHardpoint: Boolean = false,
    val takesLauncherHardpoint: Boolean = false,
    val canFitShipGroupIds: Set<Int> = emptySet(),
    durationAttribute: Attribute<Double>? = null,
    optimalRangeAttribute: Attribute<Double>? = null,
    falloffRangeAttribute: Attribute<Double>? = null,
    trackingSpeedAttribute: Attribute<Double>? = null,
) : ModuleOrDroneType(id, name, groupId, attributeValues, effects,
    durationAttribute, optimalRangeAttribute, falloffRangeAttribute, trackingSpeedAttribute) {
    /**
     * The rack a module is fitted in.
     */
    enum class SlotType { HIGH, MEDIUM, LOW, RIG }
}

/**
 * Drones have no slot type or hardpoint flags. Only their attribute references and effects matter
 * to the engine.
 */
class DroneType(
    id: Int, name: String, groupId: Int, attributeValues: AttributeValues, effects: List<Effect> = emptyList(),
    durationAttribute: Attribute<Double>? = null,
    optimalRangeAttribute: Attribute<Double>? = null,
    falloffRangeAttribute: Attribute<Double>? = null,
    trackingSpeedAttribute: Attribute<Double>? = null,
) : ModuleOrDroneType(id, name, groupId, attributeValues, effects,
    durationAttribute, optimalRangeAttribute, falloffRangeAttribute, trackingSpeedAttribute)

/**
 * Carries only the common type data.
 */
class ChargeType(id: Int, name: String, groupId: Int, attributeValues: AttributeValues, effects: List<Effect> = emptyList()) :
    EveItemType(id, name, groupId, attributeValues, effects)

class ImplantType(id: Int, name: String, groupId: Int, attributeValues: AttributeValues, effects: List<Effect> = emptyList()) :
    EveItemType(id, name, groupId, attributeValues, effects)

class SkillType(id: Int, name: String, groupId: Int, attributeValues: AttributeValues, effects: List<Effect> = emptyList()) :
    EveItemType(id, name, groupId, attributeValues, effects)

/**
 * The type of the item that carries the command bursts a fit receives to its ship.
 */
class WarfareBuffsType(id: Int, name: String, groupId: Int, attributeValues: AttributeValues, effects: List<Effect> = emptyList()) :
    EveItemType(id, name, groupId, attributeValues, effects)
