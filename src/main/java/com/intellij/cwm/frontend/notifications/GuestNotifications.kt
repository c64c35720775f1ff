/*
 * Notifies the project, with one fixed message, that the user was asked to stop following.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.notification.Notification
import com.intellij.openapi.project.Project

object GuestNotifications {
  fun showFollowingStoppedNotification(project: Project) =
    Notification("You were asked to stop following").notify(project)
}
