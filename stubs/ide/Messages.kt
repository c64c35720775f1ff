// Stand-in for the host IDE's dialogs: asks on the console.
package com.intellij.openapi.ui

object Messages {
  /**
   * Returns a Boolean here; the IntelliJ Platform dialog returns an int answer code.
   */
  fun showYesNoDialog(message: String): Boolean {
    println("$message (y/n)")
    return readlnOrNull() == "y"
  }
}
