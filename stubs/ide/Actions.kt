// Stand-in for the host IDE's actions.
package com.intellij.openapi.actionSystem

class AnActionEvent

open class AnAction(val text: String, private val perform: (AnActionEvent) -> Unit = {}) {
  fun actionPerformed(e: AnActionEvent) = perform(e)
}

class Separator : AnAction("-")
