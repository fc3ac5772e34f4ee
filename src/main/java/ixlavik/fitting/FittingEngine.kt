/*
 * Turns fits' items and effects into property modifiers and keeps the computed values current.
 * Each call in ModificationScope edits the items and their flows, records or undoes modifiers and
 * marks affected properties dirty. modify then runs recompute, which recalculates them in
 * dependency order and spreads changes through modifiedBy. Modifiers live on the modified
 * property; modifiedBy and propertiesByActivatorKey index them for propagation and for activation
 * changes. removalInfos and liveEntries let whichever party is removed first undo each entry
 * exactly once.
 */
package ixlavik.fitting

import eve.data.Attribute
import eve.data.AttributeModifier
import eve.data.AttributeModifier.AffectedItemType
import eve.data.AttributeModifier.Operation
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.Effect
import eve.data.EveData
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.ShipType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.jvm.internal.PropertyReference1Impl
import kotlin.math.absoluteValue

/**
 * Computes the properties of the fits it creates. All changes go through [modify], which
 * recomputes what they affect.
 */
class FittingEngine(val eveData: EveData) {
    /**
     * Every fit created by newFit. outgoing scans all of them to find remote effects by source.
     */
    private val fits = mutableListOf<Fit>()

    /**
     * Per item, and per remote effect, what to undo when it is removed.
     */
    private val removalInfos = mutableMapOf<Any, ItemRemovalInfo>()

    /**
     * The recorded entries not yet undone; an entry is recorded with every party whose removal undoes it.
     */
    private val liveEntries: MutableSet<Any> = Collections.newSetFromMap(IdentityHashMap())
    /**
     * Maps a modifying property to the properties it modifies, with one element per modifier.
     * removeOne therefore drops a single occurrence.
     */
    private val modifiedBy = mutableMapOf<AttributeProperty<*>, MutableList<AttributeProperty<*>>>()
    /**
     * Only modifiers whose activator is not always active are listed here. dirtyKey marks every
     * property under a key.
     */
    private val propertiesByActivatorKey = mutableMapOf<ActivatorKey, MutableList<AttributeProperty<*>>>()
    /**
     * Insertion-ordered, so recompute picks candidates in the order they were marked.
     */
    private val dirty = linkedSetOf<AttributeProperty<*>>()

    /**
     * The block only marks properties dirty, so computed values read inside it are stale. If the
     * block throws, recompute is skipped and the dirty set carries over to the next modify.
     */
    fun <R> modify(block: ModificationScope.() -> R): R {
        val result = ModificationScope().block()
        recompute()
        return result
    }

    inner class ModificationScope internal constructor() {
        /**
         * The ship is built before the fit that holds it, so its back-reference is set afterwards.
         * addItems then applies the ship, skills and warfare buffs to one another.
         */
        fun newFit(shipType: ShipType, isAuxiliary: Boolean = false): Fit {
            val attributes = eveData.attributes
            val ship = Ship(attributes, shipType)
            val fit = Fit(eveData, ship, isAuxiliary, eveData.skillTypes.map { Skill(attributes, it) },
                WarfareBuffs(attributes, eveData.warfareBuffsType))
            ship.fit = fit
            fits += fit
            addItems(fit, fit.items)
            return fit
        }

        /**
         * Replaces the module in that slot of the module type's rack, if any.
         */
        fun Fit.fitModule(moduleType: ModuleType, slotIndex: Int, chargeType: ChargeType? = null): Module {
            // A slotIndex outside the rack throws. The rack is always the one for the module
            // type's own slot type.
            val slot = modules.slots.getValue(moduleType.slotType)[slotIndex]
            // The old module's modifiers are undone before the new module is registered.
            slot.value?.let { removeModule(it) }
            val module = Module(this, eveData.attributes, moduleType, chargeType?.let { Charge(eveData.attributes, it) })
            // The slot holds the module before addItems walks the fit's items.
            slot.value = module
            addItems(this, listOfNotNull(module, module.loadedCharge))
            // If this fit is the source of hostile or friendly effects, the new module projects
            // through them.
            projectFromNewItem(module)
            // Each command effect sent by this fit also gets the new module's warfare-buff
            // modifiers on its target.
            for (commandEffect in outgoing(this, Fit::mutableCommandEffectsFlow))
                addCommandEffects(module, commandEffect.target.warfareBuffs, commandEffect)
            // If this fit is the target of remote effects, the sources' items now also modify the
            // new module and its charge.
            receiveRemoteEffects(module)
            return module
        }

        /**
         * first throws NoSuchElementException when the module is in no slot of its rack.
         */
        fun Fit.removeModule(module: Module) {
            modules.slots.getValue(module.type.slotType).first { it.value == module }.value = null
            removeItems(listOfNotNull(module, module.loadedCharge))
        }

        /**
         * Every state's key is dirtied, whichever one the module's activators use. The
         * remote-effect keys are dirtied too, because RemoteEffectActivator consults the module's
         * activator.
         */
        fun Module.setState(state: Module.State) {
            mutableState.value = state
            Module.State.values().forEach { dirtyKey(ModuleStateActivatorKey(this, it)) }
            removalInfos[this]?.outgoingRemoteEffects?.forEach { dirtyKey(RemoteEffectActivatorKey(it, this)) }
        }

        /**
         * The list is updated before addItems so that the group is among the fit's items. Unlike
         * fitModule, no remote or command effect is applied to the new group.
         */
        fun Fit.addDroneGroup(type: DroneType, size: Int): DroneGroup {
            val droneGroup = DroneGroup(this, eveData.attributes, type, size)
            mutableDroneGroups.value += droneGroup
            addItems(this, listOf(droneGroup))
            projectFromNewItem(droneGroup)
            return droneGroup
        }

        /**
         * -= removes the first element equal to the group.
         */
        fun Fit.removeDroneGroup(droneGroup: DroneGroup) {
            mutableDroneGroups.value -= droneGroup
            removeItems(listOf(droneGroup))
        }

        /**
         * getValue throws if the group was never added or has been removed.
         */
        fun DroneGroup.setSize(size: Int) {
            mutableSize.value = size
            for (entry in removalInfos.getValue(this).propertyModifiersRemovalInfo.values.flatten()) {
                // Only live entries whose modifying property belongs to this group are offered the
                // size. Those for which setDroneGroupSize returns true get their modified property
                // dirtied.
                if (entry in liveEntries && entry.modifier.modifyingProperty.item == this && entry.modifier.setDroneGroupSize(size))
                    dirty += entry.property
            }
        }

        /**
         * Replaces the implant in that slot, if any.
         */
        fun Fit.fitImplant(type: ImplantType, slotIndex: Int): Implant {
            // An index outside the IMPLANT_SLOTS slots throws.
            val slot = implants.slots[slotIndex]
            slot.value?.let { removeImplant(it) }
            val implant = Implant(eveData.attributes, type)
            slot.value = implant
            // Implants take part only through the fit's own effects, never through remote
            // projection.
            addItems(this, listOf(implant))
            return implant
        }

        fun Fit.removeImplant(implant: Implant) {
            implants.slots.first { it.value == implant }.value = null
            removeItems(listOf(implant))
        }

        /**
         * Gives the item's property this value, whatever modifies it.
         */
        fun setPinnedPropertyValue(item: EveItem<*>, attribute: Attribute<*>, value: Double) {
            // The property's modifiers stay attached. computeValue simply returns the pinned value
            // before looking at them.
            val property = item.properties[attribute]
            property.pinnedValue = value
            dirty += property
        }

        /**
         * Registers the effect on the target, then projects every current module and drone group
         * of the source through it as hostile.
         */
        internal fun addHostileEffect(target: Fit, source: Fit) =
            addRemoteEffect(AddHostileEffectsFlow, target, source).also { project(it, listOf(it), emptyList()) }

        internal fun addFriendlyEffect(target: Fit, source: Fit) =
            addRemoteEffect(AddFriendlyEffectsFlow, target, source).also { project(it, emptyList(), listOf(it)) }

        /**
         * Registration happens first, so the removal info exists before AddCommandEffectAction
         * records modifiers with the effect.
         */
        internal fun addCommandEffect(target: Fit, source: Fit) =
            addRemoteEffect(AddCommandEffectsFlow, target, source).also { AddCommandEffectAction(target, source, this@FittingEngine)(it) }

        /**
         * Undoes every modifier recorded with the effect, whichever source item it came from.
         */
        internal fun removeHostileEffect(remoteEffect: RemoteEffect) = removeRemoteEffect(RemoveHostileEffectsFlow, remoteEffect)

        internal fun removeFriendlyEffect(remoteEffect: RemoteEffect) = removeRemoteEffect(RemoveFriendlyEffectsFlow, remoteEffect)

        internal fun removeCommandEffect(remoteEffect: RemoteEffect) = removeRemoteEffect(RemoveCommandEffectsFlow, remoteEffect)

        /**
         * The activators read the flag when computed, so the source items' keys must be dirtied.
         */
        internal fun RemoteEffect.setEnabled(isEnabled: Boolean) {
            enabled.mutableFlow.value = isEnabled
            dirtyRemoteEffect(this)
        }

        /**
         * Membership in this set decides whether a module's hostile or friendly activator is
         * active.
         */
        internal fun RemoteEffect.setAffectingModules(modules: Set<Module>) {
            affectingModulesMutableFlow.value = modules
            dirtyRemoteEffect(this)
        }

        internal fun RemoteEffect.setAffectingDrones(droneGroups: Set<DroneGroup>) {
            affectingDronesMutableFlow.value = droneGroups
            dirtyRemoteEffect(this)
        }
    }

    /**
     * Returns null when the item lacks the attribute. Callers then skip that target.
     */
    internal fun EveItem<*>.propertyModifiedBy(modifier: AttributeModifier): AttributeProperty<*>? =
        properties.getOrNull(modifier.modifiedAttribute)

    /**
     * The module's warfare-buff modifiers act on the warfare-buffs item of the command effect's target.
     */
    internal fun addCommandEffects(module: Module, warfareBuffs: WarfareBuffs, commandEffect: RemoteEffect) {
        // Recorded so that setState dirties this effect's key and removing the module takes it out
        // of the effect.
        removalInfos.getValue(module).addOutgoingRemoteEffect(commandEffect)
        for (effect in module.type.effects) {
            // isCommand is true, so activation ignores the affecting module and drone lists. It
            // needs only the effect enabled and the module's state activator active.
            val activator = RemoteEffectActivator(commandEffect, module, ModuleStateEffectActivator(module, effect.category), true)
            for (modifier in effect.modifiers) {
                if (modifier.affectedItemType != AffectedItemType.WARFARE_BUFFS) continue
                // Passing the command effect lets its removal undo these modifiers too.
                addModifier(module, modifier, warfareBuffs.propertyModifiedBy(modifier) ?: continue, activator, commandEffect)
            }
        }
    }

    /**
     * Each new item needs removal info before addModifier records entries under it.
     */
    private fun addItems(fit: Fit, newItems: List<EveItem<*>>) {
        for (item in newItems) removalInfos[item] = ItemRemovalInfo()
        // The new items act on everything; what was there acts on the new items.
        for (item in fit.items) applyEffects(item, fit, if (item in newItems) null else newItems)
    }

    private fun applyEffects(item: EveItem<*>, fit: Fit, onlyTo: List<EveItem<*>>?) {
        for (effect in item.type.effects) {
            // Projected effects act only through remote effects, in projectEffects.
            if (effect.isProjected) continue
            // Items other than modules have no state, so their effects always act.
            val activator = if (item is Module) ModuleStateEffectActivator(item, effect.category) else AlwaysActiveEffectActivator
            for (modifier in effect.modifiers) {
                val targets = when (modifier.affectedItemType) {
                    AffectedItemType.SELF -> listOf(item)
                    AffectedItemType.SHIP -> listOf(fit.ship)
                    AffectedItemType.MODULES -> fit.modules.all.value
                    AffectedItemType.LAUNCHABLES -> fit.modules.all.value.mapNotNull { it.loadedCharge }
                    // Warfare-buff modifiers reach only the target's warfare-buffs item, through
                    // addCommandEffects.
                    AffectedItemType.WARFARE_BUFFS -> emptyList()
                }
                for (target in targets) {
                    // When an existing item is re-applied, this limits it to the new items so that
                    // its old modifiers are not duplicated.
                    if (onlyTo != null && target !in onlyTo) continue
                    addModifier(item, modifier, target.propertyModifiedBy(modifier) ?: continue, activator)
                }
            }
        }
    }

    private fun addModifier(
        source: EveItem<*>,
        modifier: AttributeModifier,
        modified: AttributeProperty<*>,
        activator: EffectActivator,
        remoteEffect: RemoteEffect? = null,
    ) {
        // A source that lacks the modifying attribute adds nothing and dirties nothing.
        val modifying = source.properties.getOrNull(modifier.modifyingAttribute) ?: return
        val propertyModifier = PropertyModifier(modifier.operation, modifying, modified, activator,
            stackingPenaltyGroup(source, modified, modifier.operation))
        modified.modifiers.add(propertyModifier)
        // Lets recompute re-dirty the modified property whenever the modifying value changes.
        modifiedBy.getOrPut(modifying) { mutableListOf() } += modified
        val propertyAndModifier = ItemRemovalInfo.PropertyAndModifier(modified, propertyModifier)
        val propertyPair = ItemRemovalInfo.PropertyPair(modifying, modified)
        // Always-active modifiers never need re-dirtying for activation, so they get no key entry.
        val keyAndProperty = if (activator.isAlwaysActive) null
        else ItemRemovalInfo.ActivatorKeyAndProperty(activator.key, modified).also {
            propertiesByActivatorKey.getOrPut(it.activatorKey) { mutableListOf() } += modified
        }
        // liveEntries compares by identity, so each entry object is tracked on its own.
        liveEntries.addAll(listOfNotNull(propertyAndModifier, propertyPair, keyAndProperty))
        // Each entry is recorded with the source under the modified item, with the modified item
        // under the source, and with the remote effect under the source. distinct drops the repeat
        // when an item modifies itself.
        for ((owner, other) in listOfNotNull(source to modified.item, modified.item to source, remoteEffect?.to(source)).distinct()) {
            removalInfos.getValue(owner).run {
                addPropertyAndModifier(other, propertyAndModifier)
                addModifyingAndModifiedProperty(other, propertyPair)
                keyAndProperty?.let { addActivatorKeyAndProperty(other, it) }
            }
        }
        // The modified property now has a new modifier, so its value must be recomputed.
        dirty += modified
    }

    /**
     * Only multiplications and percentages are penalized (see [PropertyModifier.apply]); never those of
     * a freely stacking attribute, nor those of the ship, skills and implants.
     */
    private fun stackingPenaltyGroup(source: EveItem<*>, modified: AttributeProperty<*>, operation: Operation) =
        if (operation !in PENALIZED_OPERATIONS || modified.attribute.isStackable ||
            source is Ship || source is Skill || source is Implant) 0
        else 1

    /**
     * Each item's entries are undone before dirty is pruned.
     */
    private fun removeItems(items: List<EveItem<*>>) {
        for (item in items) {
            // Items never added, or already removed, have no info and are skipped.
            val info = removalInfos.remove(item) ?: continue
            undo(info)
            // Leaving the affecting lists stops RemoteEffectActivator from counting the removed
            // item.
            for (remoteEffect in info.outgoingRemoteEffects) {
                if (item is Module) remoteEffect.affectingModulesMutableFlow.update { it - item }
                if (item is DroneGroup) remoteEffect.affectingDronesMutableFlow.update { it - item }
            }
        }
        // undo can mark the removed items' own properties dirty. They are dropped so that
        // recompute skips them.
        for (item in items) dirty -= item.properties.all.toSet()
    }

    private fun undo(info: ItemRemovalInfo) {
        // Other parties may record the same entry. liveEntries.remove returns false once one of
        // them has undone it, so each entry is undone once.
        for (entry in info.propertyModifiersRemovalInfo.values.flatten()) {
            if (!liveEntries.remove(entry)) continue
            entry.property.modifiers.remove(entry.modifier)
            dirty += entry.property
        }
        for (entry in info.modifyingAndModifiedProperties.values.flatten()) {
            // Removes one occurrence, matching the one element that addModifier added.
            if (liveEntries.remove(entry)) modifiedBy.removeOne(entry.modifying, entry.modified)
        }
        for (entry in info.activatorKeysAndProperties.values.flatten()) {
            if (liveEntries.remove(entry)) propertiesByActivatorKey.removeOne(entry.activatorKey, entry.property)
        }
    }

    /**
     * Empty lists are dropped so that the maps hold no key without properties. getValue throws if
     * the key is absent.
     */
    private fun <K> MutableMap<K, MutableList<AttributeProperty<*>>>.removeOne(key: K, property: AttributeProperty<*>) {
        val properties = getValue(key)
        properties.remove(property)
        if (properties.isEmpty()) remove(key)
    }

    /**
     * A key no modifier uses has no list and marks nothing.
     */
    private fun dirtyKey(key: ActivatorKey) {
        propertiesByActivatorKey[key]?.let { dirty += it }
    }

    /**
     * Reads the referenced member of the fit, assuming it holds a flow of remote-effect lists.
     */
    @Suppress("UNCHECKED_CAST")
    private fun PropertyReference1Impl.remoteEffectsOf(fit: Fit) = get(fit) as MutableStateFlow<List<RemoteEffect>>

    /**
     * The removal info must exist before any modifier is recorded with the effect, because
     * addModifier calls getValue on it.
     */
    private fun addRemoteEffect(flowReference: PropertyReference1Impl, target: Fit, source: Fit): RemoteEffect {
        val remoteEffect = RemoteEffect(target, source)
        removalInfos[remoteEffect] = ItemRemovalInfo()
        flowReference.remoteEffectsOf(target).value += remoteEffect
        return remoteEffect
    }

    /**
     * A second removal finds no info and undoes nothing.
     */
    private fun removeRemoteEffect(flowReference: PropertyReference1Impl, remoteEffect: RemoteEffect) {
        flowReference.remoteEffectsOf(remoteEffect.target).value -= remoteEffect
        removalInfos.remove(remoteEffect)?.let(::undo)
    }

    /**
     * Modules first, then drone groups, as they are at the time of the call.
     */
    private fun sourceItems(fit: Fit): List<ModuleOrDrone<*>> = fit.modules.all.value + fit.droneGroups.value

    /**
     * The remote effects of that kind that the fit is the source of.
     */
    private fun outgoing(fit: Fit, flow: (Fit) -> MutableStateFlow<List<RemoteEffect>>) =
        fits.flatMap { flow(it).value }.filter { it.source == fit }

    /**
     * The source fit's projected effects act through the given hostile and friendly effects.
     */
    private fun project(remoteEffect: RemoteEffect, hostile: List<RemoteEffect>, friendly: List<RemoteEffect>) {
        // Covers every module and drone group on the source now. Items fitted later go through
        // projectFromNewItem.
        for (item in sourceItems(remoteEffect.source)) projectThrough(item, hostile, friendly)
    }

    /**
     * A module or drone group fitted on a source fit acts through its existing hostile and friendly effects.
     */
    private fun projectFromNewItem(item: ModuleOrDrone<*>) = projectThrough(item,
        outgoing(item.fit, Fit::mutableHostileEffectsFlow), outgoing(item.fit, Fit::mutableFriendlyEffectsFlow))

    private fun projectThrough(item: ModuleOrDrone<*>, hostile: List<RemoteEffect>, friendly: List<RemoteEffect>) {
        (hostile + friendly).forEach { removalInfos.getValue(item).addOutgoingRemoteEffect(it) }
        // Built once per item and reused for each of the item's effects and modifiers.
        val remoteEffectsOf = RemoteEffectsOfFunction(hostile, friendly, this)
        // Each pair the function returns becomes one modifier, active only through its remote
        // effect.
        projectEffects(item) { effect, modifier -> remoteEffectsOf(effect, modifier) }
    }

    /**
     * A module fitted on a target fit receives the hostile and friendly effects acting on the fit.
     */
    private fun receiveRemoteEffects(module: Module) {
        // The target is the module's own fit. Each effect's source items act on it.
        val fit = module.fit
        for (remoteEffect in fit.hostileEffects.value + fit.friendlyEffects.value) {
            // Classifies each effect by the list it came from: hostile or friendly.
            val isHostile = remoteEffect in fit.hostileEffects.value
            // For a hostile effect only offensive effects reach the module. For a friendly effect
            // only effects that are assistive and not offensive do.
            val toModule = ApplyRemoteEffectsOnModuleFunction(
                { if (isHostile) it.isOffensive else it.isAssistive && !it.isOffensive }, this, module, remoteEffect)
            // The effect goes into the hostile list or the friendly list, matching its kind.
            val toCharge = RemoteEffectsOfFunction(
                if (isHostile) listOf(remoteEffect) else emptyList(), if (isHostile) emptyList() else listOf(remoteEffect), this)
            for (item in sourceItems(remoteEffect.source)) {
                projectEffects(item) { effect, modifier ->
                    when (modifier.affectedItemType) {
                        AffectedItemType.MODULES -> toModule(effect, modifier)
                        // Keeps only pairs on this module's charge. With no charge, loadedCharge
                        // is null, no pair matches and nothing is added.
                        AffectedItemType.LAUNCHABLES -> toCharge(effect, modifier).filter { it.first.item == module.loadedCharge }
                        else -> emptyList()
                    }
                }
            }
        }
    }

    /**
     * Unlike applyEffects, this does not skip non-projected effects. targetsOf alone decides which
     * effects reach anything.
     */
    private fun projectEffects(
        item: ModuleOrDrone<*>,
        targetsOf: (Effect, AttributeModifier) -> Collection<Pair<AttributeProperty<*>, RemoteEffect>>,
    ) {
        for (effect in item.type.effects) {
            // A drone group has no module activator, so only the remote effect decides whether it
            // acts.
            val moduleActivator = (item as? Module)?.let { ModuleStateEffectActivator(it, effect.category) }
            for (modifier in effect.modifiers) {
                for ((modified, remoteEffect) in targetsOf(effect, modifier)) {
                    // Each target pair gets its own activator, keyed by remote effect and item, so
                    // dirtyRemoteEffect can reach it.
                    addModifier(item, modifier, modified, RemoteEffectActivator(remoteEffect, item, moduleActivator, false), remoteEffect)
                }
            }
        }
    }

    /**
     * Dirties the keys of every current module and drone group of the source.
     */
    private fun dirtyRemoteEffect(remoteEffect: RemoteEffect) {
        sourceItems(remoteEffect.source).forEach { dirtyKey(RemoteEffectActivatorKey(remoteEffect, it)) }
    }

    /**
     * Computes the dirty properties, each once the properties that modify it are clean, until none is left.
     */
    private fun recompute() {
        // Each pass removes exactly one property from dirty. A changed value can add its
        // dependents back.
        while (dirty.isNotEmpty()) {
            // Takes the first dirty property whose active and inactive modifiers all have clean
            // dependencies.
            val property = dirty.firstOrNull { candidate ->
                Operation.values().all { operation ->
                    candidate.modifiers.get(operation).orEmpty().all { it.areAllDependenciesClean(dirty) }
                }
            } ?: dirty.first() // a cycle: compute it anyway
            // Removed before computing so that a self-modifying property can be marked dirty
            // again.
            dirty.remove(property)
            val value = computeValue(property)
            // Only a changed value spreads, so an unchanged result stops propagation at this
            // property.
            if (value != property.computedValue) {
                property.computedValue = value
                modifiedBy[property]?.let { dirty += it }
            }
        }
    }

    /**
     * Applies the active modifiers operation by operation, the penalized ones strongest first, each
     * penalty group counting its own stacking index.
     */
    private fun computeValue(property: AttributeProperty<*>): Double {
        // A pinned value wins over the base value and every modifier.
        property.pinnedValue?.let { return it }
        var value = property.baseValue
        // The operations run in declaration order, each working on the result of the previous one.
        for (operation in Operation.values()) {
            // Inactive modifiers are skipped, as are operations with no modifiers.
            val modifiers = property.modifiers.get(operation)?.filter { it.isActive() } ?: continue
            // Each penalty group has its own counter, and the counters restart for every
            // operation.
            val stackingIndexByGroup = mutableMapOf<Int, Int>()
            // Example: penalized POST_MULTIPLY values 1.1, 0.8 and 1.05 have strengths 0.1, 0.2
            // and 0.05. They apply as 0.8, then 1.1, then 1.05.
            for (modifier in modifiers.sortedByDescending { strength(it) }) {
                val group = modifier.stackingPenaltyGroup
                val application = modifier.apply(value, stackingIndexByGroup[group] ?: 0)
                value = application.newValue
                // The modifier decides how far its own group's index moves.
                stackingIndexByGroup[group] = (stackingIndexByGroup[group] ?: 0) + application.stackingIndexIncrease
            }
        }
        return value
    }

    /**
     * Unpenalized modifiers keep their order ahead of the penalized ones.
     */
    private fun strength(modifier: PropertyModifier): Double {
        // sortedByDescending is stable, so unpenalized modifiers, all at MAX_VALUE, keep their
        // order and come first.
        if (modifier.stackingPenaltyGroup == 0) return Double.MAX_VALUE
        // The neutral value is what leaves the property unchanged: 0 for a percentage, 1 for a
        // factor. Example: ADD_PERCENT -15 gives strength 15, and POST_MULTIPLY 0.85 gives 0.15.
        val neutral = if (modifier.operation == Operation.ADD_PERCENT) 0.0 else 1.0
        return (modifier.modifyingProperty.computedValue - neutral).absoluteValue
    }

    private companion object {
        /**
         * Used by stackingPenaltyGroup. Every other operation always lands in group 0.
         */
        val PENALIZED_OPERATIONS = setOf(Operation.PRE_MULTIPLY, Operation.POST_MULTIPLY, Operation.ADD_PERCENT)
    }
}
