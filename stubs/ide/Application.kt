// Stand-in for the host IDE's application: later work runs at once.
package com.intellij.util

object Application {
  fun invokeLater(runnable: () -> Unit) = runnable()
}

val application = Application
