/*
 * Describes effects: each has a category and attribute modifiers. A modifier names the items it
 * reaches, the attribute it changes, the attribute supplying the value and the operation.
 */
package eve.data

class Effect(
    val category: Category,
    val modifiers: List<AttributeModifier>,
    val isProjected: Boolean = false,
    val isOffensive: Boolean = false,
    val isAssistive: Boolean = false,
) {
    enum class Category { ALWAYS, ONLINE, ACTIVE, OVERLOADED, PROJECTED, UNHANDLED }
}

class AttributeModifier(
    val affectedItemType: AffectedItemType,
    val modifiedAttribute: Attribute<*>,
    val modifyingAttribute: Attribute<*>,
    val operation: Operation,
) {
    /**
     * Declared in the order the engine applies them.
     */
    enum class Operation {
        /**
         * The engine's computeValue iterates values(), so reordering these constants reorders how
         * modifiers combine.
         */
        PRE_MULTIPLY, ADD, SUBTRACT, POST_MULTIPLY, POST_DIVIDE, ADD_PERCENT, MULTIPLY_PERCENT, SET, SET_MAX_ABS, UNHANDLED
    }

    /**
     * LAUNCHABLES are the charges loaded in modules.
     */
    enum class AffectedItemType { SELF, SHIP, MODULES, LAUNCHABLES, WARFARE_BUFFS }
}
