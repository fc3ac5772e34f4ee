/*
 * Turns one attribute modifier into a concrete change to a property value. The application count
 * starts from whether the source is a drone group, and setDroneGroupSize can change it later.
 * apply asks modifyingValue to fold that count and any stacking penalties into one effective
 * value, then combines it with the original according to the operation. It also reports how many
 * stacking slots it used, so the caller can advance the stacking index for the next modifier.
 */
package ixlavik.fitting

import eve.data.AttributeModifier.Operation
import ixlavik.utils.AppBugException
import kotlin.math.absoluteValue
import kotlin.math.pow

class PropertyModifier(
    val operation: Operation,
    val modifyingProperty: AttributeProperty<*>,
    val modifiedProperty: AttributeProperty<*>,
    private val activator: EffectActivator,
    val stackingPenaltyGroup: Int,
) {
    /**
     * This is 1 for a source outside a drone group and the group size when a group modifies
     * another item, so 5 drones count 5 times. It is -1 when a group modifies itself: apply treats
     * it as 1 through its absolute value, but the sign marks the count as fixed.
     */
    private var applicationCount = when {
        modifyingProperty.item !is DroneGroup -> 1
        modifyingProperty.item == modifiedProperty.item -> -1
        else -> modifyingProperty.item.size
    }

    /**
     * Returns false and leaves the count unchanged for a self-modifying group.
     */
    fun setDroneGroupSize(size: Int): Boolean {
        if (applicationCount == -1)
            return false
        applicationCount = size
        return true
    }

    fun isActive() = activator.isActive

    data class Application(
        val modifyingValue: Double?,
        val newValue: Double,
        val overwrites: Boolean=false,
        var stackingIndexIncrease: Int = 1, // overwritten by apply with the number of applications
    )

    fun apply(originalValue: Double, stackingIndex: Int): Application {
        val applicationCount = applicationCount.absoluteValue
        val modifyingValue = modifyingValue(stackingIndex, applicationCount)
        val application = when (operation) {
            Operation.PRE_MULTIPLY, Operation.POST_MULTIPLY ->
                Application(modifyingValue, originalValue * modifyingValue)
            Operation.ADD ->
                Application(modifyingValue, originalValue + modifyingValue)
            Operation.SUBTRACT ->
                Application(modifyingValue, originalValue - modifyingValue)
            Operation.ADD_PERCENT ->
                Application(modifyingValue, originalValue * (1 + (modifyingValue / 100)))
            Operation.MULTIPLY_PERCENT ->
                Application(modifyingValue, originalValue * modifyingValue / 100)
            Operation.POST_DIVIDE ->
                Application(modifyingValue, originalValue / modifyingValue)
            Operation.SET ->
                Application(modifyingValue, modifyingValue, true)
            // Keeps whichever value has the larger magnitude: original -3 with modifier 5 gives 5,
            // while modifier 2 keeps -3 and reports no modifying value.
            Operation.SET_MAX_ABS ->
                if (modifyingValue.absoluteValue > originalValue.absoluteValue)
                    Application(modifyingValue, modifyingValue, true)
                else
                    Application(null, originalValue, false)
            Operation.UNHANDLED -> Application(null, originalValue)
        }
        /**
         * Each application takes its own stacking slot, so a 3-drone group moves the next
         * modifier's stacking index by 3.
         */
        application.stackingIndexIncrease = applicationCount
        return application
    }

    private fun modifyingValue(stackingIndex: Int, applicationCount: Int): Double {
        val singleModifyingValue = modifyingProperty.computedValue
        when {
            // Group 0 skips stacking penalty factors, and ADD, SUBTRACT, POST_DIVIDE, SET,
            // SET_MAX_ABS, UNHANDLED and MULTIPLY_PERCENT skip them in every group.
            stackingPenaltyGroup == 0 && applicationCount == 1 -> // optimization
                return singleModifyingValue
            operation == Operation.ADD || operation == Operation.SUBTRACT ->
                return singleModifyingValue * applicationCount
            // Dividing by 2 three times divides by 2^3 = 8.
            operation == Operation.POST_DIVIDE ->
                return singleModifyingValue.pow(applicationCount)
            operation == Operation.SET || operation == Operation.SET_MAX_ABS || operation == Operation.UNHANDLED ->
                return singleModifyingValue
            stackingPenaltyGroup == 0 && (operation == Operation.PRE_MULTIPLY || operation == Operation.POST_MULTIPLY) ->
                return singleModifyingValue.pow(applicationCount)
            stackingPenaltyGroup == 0 && operation == Operation.ADD_PERCENT ->
                return ((1 + singleModifyingValue / 100).pow(applicationCount) - 1) * 100
            // Taking value percent n times takes 100 * (value / 100)^n percent.
            operation == Operation.MULTIPLY_PERCENT ->
                return 100 * (singleModifyingValue / 100).pow(applicationCount)
            else -> {
                var modifyingValue = when (operation) {
                    Operation.PRE_MULTIPLY, Operation.POST_MULTIPLY -> 1.0
                    Operation.ADD_PERCENT -> 0.0
                    else -> throw AppBugException("Unexpected operation: $operation")
                }
                // Starts from the operation's neutral value and applies each copy at the next
                // stacking index, so later copies get the penalty of later slots.
                for (applicationIndex in 0 until applicationCount) {
                    val penaltyFactor = stackingPenaltyFactor(stackingIndex + applicationIndex)
                    when (operation) {
                        Operation.PRE_MULTIPLY, Operation.POST_MULTIPLY ->
                            modifyingValue *= 1 + (singleModifyingValue - 1) * penaltyFactor
                        Operation.ADD_PERCENT ->
                            modifyingValue += singleModifyingValue * penaltyFactor  * (1 + modifyingValue/100)
                        else -> throw AppBugException("Unexpected operation: $operation")
                    }
                }
                return modifyingValue
            }
        }
    }

    /**
     * True only when neither the modifying property nor anything the activator depends on is in
     * the dirty set.
     */
    fun areAllDependenciesClean(dirtySet: Set<AttributeProperty<*>>) =
        modifyingProperty !in dirtySet && !activator.dependsOnAny(dirtySet)

    /**
     * Shows the raw count, so a self-modifying group prints -1.
     */
    override fun toString() = "PropertyModifier(by=${modifyingProperty.name}, op=$operation, count=$applicationCount)"
}
