package eve.data

/**
 * The game data the engine works with, built by the caller.
 */
class EveData(
    val attributes: Attributes,
    val skillTypes: List<SkillType>,
    val warfareBuffsType: WarfareBuffsType,
    val defenderLauncherGroupId: Int,
)

/**
 * Keep this order: Attributes.damage and the other ValueByEnum values are indexed by ordinal.
 */
enum class DamageType { EM, THERMAL, KINETIC, EXPLOSIVE }

enum class SensorType { RADAR, LADAR, MAGNETOMETRIC, GRAVIMETRIC }

data class MiningInfo(val amountPerHour: Double, val residuePerHour: Double?)
