package ixlavik.utils

import kotlinx.coroutines.flow.StateFlow

/**
 * Thrown where the code reaches a state that correct callers can't produce.
 */
class AppBugException(message: String) : RuntimeException(message)

/**
 * Null gives an empty list; anything else gives a one-item list.
 */
fun <T> T?.emptyOrSingleton(): List<T> = if (this == null) emptyList() else listOf(this)

fun <T> Iterable<StateFlow<T>>.currentValues(): List<T> = map { it.value }
