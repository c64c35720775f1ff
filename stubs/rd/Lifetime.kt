// Stand-in for the reactive protocol library's lifetimes.
package com.jetbrains.rd.util.lifetime

class Lifetime {
  private var actions: MutableList<() -> Unit>? = mutableListOf()

  fun onTermination(action: () -> Unit) {
    actions?.add(action) ?: action()
  }

  fun terminate() = actions?.also { actions = null }?.asReversed()?.forEach { it() }
}
