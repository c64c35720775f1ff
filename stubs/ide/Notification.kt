// Stand-in for the host IDE's notifications: each prints itself on the console.
package com.intellij.notification

import com.intellij.openapi.project.Project

class Notification(private val content: String) {
  fun notify(project: Project) = println("Notification: $content")
}
