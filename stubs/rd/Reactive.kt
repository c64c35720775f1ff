// Stand-in for the reactive protocol library's signals, properties and collections.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

open class Signal<T> {
  private val handlers = mutableListOf<(T) -> Unit>()

  fun fire(value: T) = handlers.toList().forEach { it(value) }

  open fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers += handler
    lifetime.onTermination { handlers -= handler }
  }
}

class Property<T>(value: T) : Signal<T>() {
  var value = value
    set(value) {
      if (field != value) fire(value.also { field = it })
    }

  fun set(value: T) {
    this.value = value
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    super.advise(lifetime, handler)
    handler(value)
  }
}

fun <T> Property<T>.flowInto(lifetime: Lifetime, target: Property<T>) = advise(lifetime) { target.value = it }

open class ViewableMap<K, V> {
  private val map = LinkedHashMap<K, Triple<K, V, Lifetime>>()
  private val added = Signal<Triple<K, V, Lifetime>>()

  val entries get() = map.mapValues { it.value.second }.entries

  operator fun get(key: K) = map[key]?.second

  operator fun contains(key: K) = key in map

  operator fun set(key: K, value: V) {
    remove(key)
    Triple(key, value, Lifetime()).also { map[key] = it }.let(added::fire)
  }

  fun remove(key: K) = map.remove(key)?.also { it.third.terminate() }?.second

  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    val open = { (key, value, entry): Triple<K, V, Lifetime> -> handler(entry, key, value) }
    map.values.toList().forEach(open)
    added.advise(lifetime, open)
  }
}

/**
 * Items are map keys here, so re-adding an item replaces it and ends its old entry's lifetime.
 * rd's ViewableList is an indexed list that keeps duplicates.
 */
class ViewableList<T> : ViewableMap<T, T>() {
  fun add(item: T) = set(item, item)
}
