// Stand-in for the reactive protocol library's collection helpers.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ViewableList

fun <T> ViewableList<T>.addUnique(lifetime: Lifetime, item: T) {
  if (item in this) return
  add(item)
  lifetime.onTermination { remove(item) }
}
