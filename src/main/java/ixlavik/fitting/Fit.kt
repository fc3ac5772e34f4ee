/*
 * Holds one fit's mutable state in state flows and derives read-only properties from them. The
 * module racks get their per-slot flows once, at construction. Combined, the racks give the all,
 * online and active module lists, which feed resource totals, damage sums and group-limit checks.
 * Drone groups and the received hostile, friendly and command remote effects are lists that the
 * engine replaces whole. The items getter gives the engine the order in which effects are applied.
 */
package ixlavik.fitting

import eve.data.EveData
import eve.data.ModuleType.SlotType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A ship with what is fitted on it; changed only through [FittingEngine.modify].
 */
class Fit internal constructor(
    val eveData: EveData,
    internal val ship: Ship,
    private val auxiliary: Boolean,
    internal val skills: List<Skill>,
    val warfareBuffs: WarfareBuffs,
) {
    fun isAuxiliary() = auxiliary

    /**
     * Built during Fit construction, because the modules member below is initialized then.
     */
    inner class Modules internal constructor() {
        internal val slots = SlotType.values().associateWith { slotType ->
            val count = ship.propertyOrNull(slotCountAttribute(slotType))?.value ?: 0
            List(count) { MutableStateFlow<Module?>(null) }
        }

        /**
         * Returns the rack's modules in slot order. Empty slots do not appear in the list.
         */
        private fun rack(slotType: SlotType): Property<List<Module>> {
            val flows = slots.getValue(slotType)
            // The combine of no flows never emits, so an empty rack is a constant.
            return if (flows.isEmpty()) propertyOf(emptyList())
            else property(ModulesCombinedFlow(flows.toTypedArray<Flow<Module?>>()), ModulesCurrentValues(flows))
        }

        val high = rack(SlotType.HIGH)
        val medium = rack(SlotType.MEDIUM)
        val low = rack(SlotType.LOW)
        val rigs = rack(SlotType.RIG)
        /**
         * The racks are concatenated high, medium, low, then rigs, which fixes the order the
         * engine walks modules in.
         */
        val all = combine(high, medium, low, rigs) { high, medium, low, rigs -> high + medium + low + rigs }
        /**
         * Uses the declaration order of Module.State: ONLINE and every later state count as
         * online.
         */
        val online = all.filter { module -> module.stateProperty.map { it >= Module.State.ONLINE } }
        val active = all.filter(ModulesActiveFunction)

        /**
         * Maps each rack to the ship attribute that holds its slot count.
         */
        private fun slotCountAttribute(slotType: SlotType) = with(eveData.attributes) {
            when (slotType) {
                SlotType.HIGH -> highSlots
                SlotType.MEDIUM -> medSlots
                SlotType.LOW -> lowSlots
                SlotType.RIG -> rigSlots
            }
        }
    }

    val modules = Modules()

    inner class Implants internal constructor() {
        // The implant slot count is always IMPLANT_SLOTS, whatever the ship.
        internal val slots = List(IMPLANT_SLOTS) { MutableStateFlow<Implant?>(null) }
        val all = property(ImplantsCombinedFlow(slots.toTypedArray<Flow<Implant?>>()), ImplantsCurrentValues(slots))
    }

    val implants = Implants()

    /**
     * Replaced whole on each add or remove, so every change emits a new list.
     */
    internal val mutableDroneGroups = MutableStateFlow(listOf<DroneGroup>())
    val droneGroups = mutableDroneGroups.asProperty()

    /**
     * These hold the remote effects of which this fit is the target. The engine finds outgoing
     * ones by searching all fits for a matching source.
     */
    internal val mutableHostileEffectsFlow = MutableStateFlow(listOf<RemoteEffect>())
    internal val mutableFriendlyEffectsFlow = MutableStateFlow(listOf<RemoteEffect>())
    internal val mutableCommandEffectsFlow = MutableStateFlow(listOf<RemoteEffect>())
    internal val hostileEffects = mutableHostileEffectsFlow.asProperty()
    internal val friendlyEffects = mutableFriendlyEffectsFlow.asProperty()
    internal val commandEffects = mutableCommandEffectsFlow.asProperty()

    /**
     * Each of these functions is built on first read, not at construction.
     */
    val cpuUsed by lazy(FittingCpuFunction(this))
    val powerUsed by lazy(FittingPowerFunction(this))
    val calibrationUsed by lazy(FittingCalibrationFunction(this))
    val turretHardpointsUsed by lazy(FittingTurretHardpointsFunction(this))
    val launcherHardpointsUsed by lazy(FittingLauncherHardpointsFunction(this))

    /**
     * Of the active modules; defender launchers count as none.
     */
    val weaponDps by lazy { modules.active.sumOfDouble(FirepowerWeaponDpsFunction(this)) }
    val weaponVolleyDamage by lazy { modules.active.sumOfDouble(FirepowerWeaponVolleyDamageFunction(this)) }
    /**
     * Adds each group's dps. That value already multiplies per-drone damage by the group size.
     */
    val droneDps by lazy { droneGroups.sumOfDouble(DroneGroup::dps) }

    /**
     * The modules of a group with more online (active) modules than its limit.
     */
    val modulesOverMaxGroupOnline by lazy { overGroupLimit(modules.online) { MaxGroupOnlineGetter(it) } }
    val modulesOverMaxGroupActive by lazy { overGroupLimit(modules.active) { MaxGroupActiveGetter(it) } }

    /**
     * Modules without a limit are dropped from the pairs, but every module of the list counts
     * toward its group's total. Example: three online modules of one group whose limit is 2 are
     * all returned.
     */
    private fun overGroupLimit(modules: Property<List<Module>>, limitOf: (Module) -> Property<Int>?) =
        modules.map { list ->
            val limits = list.mapNotNull { module -> limitOf(module)?.map { limit -> module to limit } }
            combine(limits) { moduleLimits ->
                moduleLimits
                    .filter { (module, limit) -> list.count { it.type.groupId == module.type.groupId } > limit }
                    .map { it.first }
            }
        }.latest()

    /**
     * Everything fitted that has effects, in the order the engine applies them.
     */
    internal val items: List<EveItem<*>>
        get() = modules.all.value.let { fitted ->
            listOf(ship) + skills + warfareBuffs + implants.all.value + fitted + fitted.mapNotNull { it.loadedCharge } + droneGroups.value
        }

    /**
     * Names the ship type so debug output shows which fit this is.
     */
    override fun toString() = "Fit of ${ship.type}"

    companion object {
        const val IMPLANT_SLOTS = 10
    }
}
