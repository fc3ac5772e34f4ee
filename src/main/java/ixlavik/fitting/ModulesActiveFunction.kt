/*
 * Maps a module to its active-state property through one shared, stateless function object.
 */
package ixlavik.fitting

internal object ModulesActiveFunction : (Module) -> Property<Boolean> {

	override fun invoke(module: Module) = module.isActive()
}
