/*
 * Holds per-project user state as reactive values that subclasses fill in and others advise on:
 * listed users, followers, the local user, the lead and the session flag. registerUser ties each
 * listing to a lifetime, so ending that lifetime removes the user and clears me for the local one.
 * createUserActions turns the abstract follow, jump and request methods into actions for one user.
 * UserRequestFollowingCookie marks fires made locally, and UserNotifications asks about or
 * announces incoming follow and retarget events.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

fun RdUserModel.isHost() = userId.clientIdValue == "host"

abstract class UserManager(val project: Project) {
  /**
   * A plain class, so two wrappers are equal only when they are the same instance.
   */
  class ConnectableUser(val user: RdUserModel) {
    val connected = Property(false)
  }

  val serviceLifetime = Lifetime()
  val connectableUsers = ViewableList<ConnectableUser>()
  val followersList = ViewableList<RdUserModel>()
  val me = Property<RdUserModel?>(null)
  val leadProperty = Property<RdUserModel?>(null)
  val lead get() = leadProperty
  var recentLead = Property<RdUserModel?>(null)
  val sessionEnabledProperty = Property(false)

  abstract val cwmActionsAllowed: Boolean

  abstract fun jumpTo(user: RdUserModel)
  abstract fun startFollowing(user: RdUserModel)
  abstract fun stopFollowing()
  abstract fun requestFollowing(user: RdUserModel, force: Boolean)
  abstract fun requestStopFollowing(user: RdUserModel)
  abstract fun getUserById(id: RdUserId): RdUserModel?
  abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

  fun registerUser(lifetime: Lifetime, user: RdUserModel) {
    connectableUsers.addUnique(lifetime, ConnectableUser(user))
    if (user.userId.clientIdValue != FrontendProcessInfo.clientId) return
    me.value = user
    lifetime.onTermination { me.value = null }
  }

  open fun createUserActions(user: RdUserModel): List<AnAction> {
    // Ids are compared, so no actions are made for yourself. No actions at all are made when
    // actions are not allowed.
    if (user.userId == me.value?.userId || !cwmActionsAllowed) return emptyList()
    // Only the last item can be null, so the list has four actions, or five when the user follows
    // you. The first reads Stop Following when the user equals the lead.
    return listOfNotNull(
      if (user == lead.value) AnAction("Stop Following") { stopFollowing() }
      else AnAction("Follow") { startFollowing(user) },
      AnAction("Jump To") { jumpTo(user) },
      AnAction("Ask to Follow Me") { requestFollowing(user, false) },
      AnAction("Force to Follow Me") { requestFollowing(user, true) },
      if (user in followersList) AnAction("Stop Following Me") { requestStopFollowing(user) } else null)
  }
}

object UserRequestFollowingCookie {
  var isLocalChange = false
    private set

  fun using(action: () -> Unit) {
    // Restoring the previous value, rather than false, keeps nested calls local until the outer
    // one ends, even if the action throws.
    val previous = isLocalChange
    isLocalChange = true
    try {
      action()
    }
    finally {
      isLocalChange = previous
    }
  }
}

object UserNotifications {
  fun askForFollowOtherUser(project: Project, user: RdUserModel, force: Boolean, accept: () -> Unit) {
    if (force) {
      accept()
      Notification("${user.name} made you follow them").notify(project)
    }
    else if (Messages.showYesNoDialog("Follow ${user.name}?")) accept()
  }

  fun showFollowingRetargetNotification(project: Project, fromUser: RdUserModel, toUser: RdUserModel) =
    Notification("${fromUser.name} passed the lead to ${toUser.name}").notify(project)
}
