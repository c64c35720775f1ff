// The start: plays the host IDE and the remote session host.
package com.intellij.cwm.example

import com.intellij.cwm.frontend.users.ThinClientUserManager
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie.isLocalChange
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.thinclient.unattendedHost.*

fun main(args: Array<String>) {
  // The local client id comes from the first argument, and a missing argument throws. registerUser
  // compares each user's id with it when that user registers, so it is set before any user exists.
  FrontendProcessInfo.clientId = args[0]
  val model = UserModel()
  val manager = ThinClientUserManager(Project())
  val lt = manager.serviceLifetime
  model.jumpTo.advise(lt) { println("sent: jump to $it") }
  model.follow.advise(lt) { println("sent: follow $it") }
  // isLocalChange is true only while UserRequestFollowingCookie.using runs, so requests fired
  // straight from the ask and stop commands below are not printed as sent.
  model.followingRequest.advise(lt) { if (isLocalChange) println("sent: $it") }
  model.stopFollowingRequest.advise(lt) { if (isLocalChange) println("sent: stop request to $it") }
  manager.sessionEnabledProperty.advise(lt) { println("session enabled: $it") }
  manager.me.advise(lt) { println("me: $it") }
  manager.lead.advise(lt) { println("lead: $it") }
  // view replays existing entries and then each new one. Each entry gets a lifetime that ends when
  // the entry is removed, which prints the second line.
  manager.followersList.view(lt) { l, user, _ ->
    println("follower: $user")
    l.onTermination { println("no longer a follower: $user") }
  }
  // advise prints the current connected value at once and again on each change.
  manager.connectableUsers.view(lt) { l, entry, _ -> entry.connected.advise(l) { println("${entry.user} connected: $it") } }
  manager.bindWithModel(model)

  while (true) {
    // End of input ends the loop. Words are split on single spaces.
    val words = (readlnOrNull() ?: break).split(" ")
    fun id(i: Int) = RdUserId(words[i])
    // Throws when the manager knows no user with that id. Like a missing word, the error is caught
    // below.
    fun user(i: Int) = manager.getUserById(id(i)) ?: error("no user ${words[i]}")
    try {
      when (words[0]) {
        "user" -> {
          model.userProperties[id(1)] = RdUserProperties()
          model.users[id(1)] = RdUserModel(id(1), words.drop(2).joinToString(" "), 0)
        }
        "connected" -> manager.getUserProperties(user(1))!!.connected.value = words[2].toBooleanStrict()
        "leave" -> model.users.remove(id(1))
        "follower" -> model.followers.add(id(1))
        "unfollower" -> model.followers.remove(id(1))
        "ask" -> model.followingRequest.fire(RdUserFollowingRequest(id(1), "force" in words))
        "stop" -> model.stopFollowingRequest.fire(id(1))
        "retarget" -> model.followingRetarget.fire(RdUserFollowingRetarget(user(1), user(2)))
        "unattended" -> ThinClientUnattendedHostControlHost.session.value = UnattendedHostControlConnection().apply {
          this.model.session.value = UnattendedHostSession().apply { kickUser.advise(lt) { println("sent: kick $it") } }
        }
        "actions" -> manager.createUserActions(user(1)).forEachIndexed { i, a -> println("$i ${a.text}") }
        "do" -> manager.createUserActions(user(1))[words[2].toInt()].actionPerformed(AnActionEvent())
        else -> error("unknown command")
      }
    }
    catch (e: Exception) {
      // A failing command, such as an unknown user or a connected value other than true or false,
      // is printed and the loop goes on.
      println("error: $e")
    }
  }
}
