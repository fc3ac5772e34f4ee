/*
 * Defines values that can be read synchronously and also observed as a Flow, and builds derived
 * properties from other properties. Each helper pairs a flow that recomputes on upstream emissions
 * with a currentValue lambda. That lambda recomputes from the sources' current values on every
 * read, so value is never cached. All derived properties go through property(), which drops
 * consecutive equal emissions.
 */
package ixlavik.fitting

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import ixlavik.utils.currentValues

interface Property<out T> {
    val flow: Flow<T>
    val value: T

    fun stateFlow(coroutineScope: CoroutineScope): StateFlow<T>
}

/**
 * These shared instances are returned by propertyOf for common constants instead of allocating new
 * ones.
 */
private val DoubleZeroProperty = ConstantProperty(0.0)
private val NullProperty = ConstantProperty<Any?>(null)
private val TrueProperty = ConstantProperty(true)

/**
 * distinctUntilChanged compares with equals, so a recomputed but equal value is not emitted again.
 */
fun <T> property(flow: Flow<T>, currentValue: () -> T): Property<T> =
    PropertyImpl(flow.distinctUntilChanged(), currentValue)

/**
 * Like [combine], but when there are no flows, emits the transform of an empty array instead of nothing.
 */
inline fun <reified T, R> combineEvenIfEmpty(
    flows: Iterable<Flow<T>>,
    crossinline transform: (Array<T>) -> R,
): Flow<R> {
    val flowList = flows.toList()
    // The transform for the empty case is evaluated once, here at call time, not when the flow is
    // collected.
    return if (flowList.isEmpty()) flowOf(transform(emptyArray()))
    else combine(flowList) { transform(it) }
}

/**
 * Both the mapped flow and every read of value call transform again.
 */
fun <T, R> Property<T>.map(transform: (T) -> R): Property<R> =
    property(
        flow = flow.map(transform),
        currentValue = { transform(value) })

fun <T> StateFlow<T>.asProperty(): Property<T> =
    property(flow = this, currentValue = { value })

fun <T, R> StateFlow<T>.transformToProperty(transformer: (T) -> R): Property<R> =
    property(flow = map(transformer), currentValue = { transformer(value) })

fun <T1, T2, R> combine(
    prop1: Property<T1>,
    prop2: Property<T2>,
    transform: (T1, T2) -> R,
): Property<R> =
    property(
        flow = combine(prop1.flow, prop2.flow, transform),
        currentValue = { transform(prop1.value, prop2.value) })

fun <T1, T2, T3, R> combine(
    prop1: Property<T1>,
    prop2: Property<T2>,
    prop3: Property<T3>,
    transform: (T1, T2, T3) -> R,
): Property<R> =
    property(
        flow = combine(prop1.flow, prop2.flow, prop3.flow, transform),
        currentValue = { transform(prop1.value, prop2.value, prop3.value) })

fun <T1, T2, T3, T4, R> combine(
    prop1: Property<T1>,
    prop2: Property<T2>,
    prop3: Property<T3>,
    prop4: Property<T4>,
    transform: (T1, T2, T3, T4) -> R,
): Property<R> =
    property(
        flow = combine(prop1.flow, prop2.flow, prop3.flow, prop4.flow, transform),
        currentValue = { transform(prop1.value, prop2.value, prop3.value, prop4.value) })

fun <T1, T2, T3, T4, T5, R> combine(
    prop1: Property<T1>,
    prop2: Property<T2>,
    prop3: Property<T3>,
    prop4: Property<T4>,
    prop5: Property<T5>,
    transform: (T1, T2, T3, T4, T5) -> R,
): Property<R> =
    property(
        flow = combine(prop1.flow, prop2.flow, prop3.flow, prop4.flow, prop5.flow, transform),
        currentValue = {
            transform(prop1.value, prop2.value, prop3.value, prop4.value, prop5.value)
        })

/**
 * Six flows exceed the typed combine overloads, so the array-based form is used and its elements
 * are cast back in argument order.
 */
@Suppress("UNCHECKED_CAST")
fun <T1, T2, T3, T4, T5, T6, R> combine(
    prop1: Property<T1>,
    prop2: Property<T2>,
    prop3: Property<T3>,
    prop4: Property<T4>,
    prop5: Property<T5>,
    prop6: Property<T6>,
    transform: (T1, T2, T3, T4, T5, T6) -> R,
): Property<R> =
    property(
        flow =
            combine(prop1.flow, prop2.flow, prop3.flow, prop4.flow, prop5.flow, prop6.flow) { values ->
                transform(
                    values[0] as T1,
                    values[1] as T2,
                    values[2] as T3,
                    values[3] as T4,
                    values[4] as T5,
                    values[5] as T6
                )
            },
        currentValue = {
            transform(prop1.value, prop2.value, prop3.value, prop4.value, prop5.value, prop6.value)
        })

/**
 * The flow is built from the properties present at call time. value maps the iterable again on
 * every read, so later changes to it show in value but not in the flow.
 */
inline fun <reified T, R> combine(
    properties: Iterable<Property<T>>,
    crossinline transform: (Array<T>) -> R,
): Property<R> =
    property(
        flow = combineEvenIfEmpty(properties.map { it.flow }, transform),
        currentValue = { transform(properties.map { it.value }.toTypedArray()) })

inline fun <reified T, R> combineToProperty(
    flows: Iterable<StateFlow<T>>,
    crossinline transform: (Array<T>) -> R,
): Property<R> =
    property(
        flow = combineEvenIfEmpty(flows, transform),
        currentValue = { transform(flows.currentValues().toTypedArray()) })

/**
 * Each new item list cancels the previous predicate subscriptions through transformLatest.
 * Predicate flows are then combined in item order, so predicateValues[i] belongs to items[i]. An
 * empty list emits an empty list. predicate is called for every item on each emission and on each
 * value read.
 */
fun <T> Property<Iterable<T>>.filter(predicate: (T) -> Property<Boolean>): Property<List<T>> =
    property(
        flow =
            flow.transformLatest { items ->
                emitAll(
                    combineEvenIfEmpty(items.map { predicate(it).flow }) { predicateValues ->
                        items.filterIndexed { i, _ -> predicateValues[i] }
                    })
            },
        currentValue = { value.filter { predicate(it).value } })

/**
 * Flattens a nested property: whenever the outer property emits a new inner property, collection
 * switches to that inner one's flow.
 */
fun <T> Property<Property<T>>.latest(): Property<T> =
    property(
        flow = flow.transformLatest { prop -> emitAll(prop.flow) },
        currentValue = { value.value })

@Suppress("UNCHECKED_CAST")
fun <T> propertyOf(value: T): Property<T> =
    when {
        // Equality here also depends on the runtime type, so an Int 0 does not match 0.0 and gets
        // its own ConstantProperty. Each shared constant is returned only when value equals it,
        // which is what the cast to Property<T> depends on.
        value == 0.0 -> DoubleZeroProperty
        value == null -> NullProperty
        value == true -> TrueProperty
        else -> ConstantProperty(value)
    } as Property<T>

/**
 * For example, 2.5 times 4 gives 10.0.
 */
operator fun Property<Double>.times(property: Property<Int>): Property<Double> =
    combine(this, property) { dbl, int -> dbl * int }

/**
 * When the collection changes, flatMapLatest drops the previous subscriptions. Items whose
 * property is null are skipped, and an empty collection sums to 0.0 through combineEvenIfEmpty.
 */
fun <T, C : Collection<T>> Property<C>.sumOfDouble(property: (T) -> Property<Double>?): Property<Double> =
    property(
        flow =
            flow.flatMapLatest { items ->
                combineEvenIfEmpty(items.mapNotNull { property(it)?.flow }) { it.sum() }
            },
        currentValue = {
            value
                .mapNotNull { property(it)?.value }
                .sum()
        })

/**
 * This is the Int version: items giving 2, null and 3 sum to 5, and an empty collection gives 0.
 */
fun <T, C : Collection<T>> Property<C>.sumOfInt(property: (T) -> Property<Int>?): Property<Int> =
    property(
        flow =
            flow.flatMapLatest { items ->
                combineEvenIfEmpty(items.mapNotNull { property(it)?.flow }) { it.sum() }
            },
        currentValue = {
            value
                .mapNotNull { property(it)?.value }
                .sum()
        })
