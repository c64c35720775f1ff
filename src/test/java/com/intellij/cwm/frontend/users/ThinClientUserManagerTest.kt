/*
 * Drives ThinClientUserManager through a fresh UserModel and checks its state, what it fires and
 * what it prints. Each instance captures printed text in out, adds bob before binding and me
 * after, and records values fired on jumpTo, followingRequest and stopFollowingRequest in sent.
 * init resets the global client id, controller flag and unattended session, which other tests
 * change.
 */
package com.intellij.cwm.frontend.users

import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.thinclient.unattendedHost.*
import org.junit.*
import org.junit.Assert.*
import java.io.*

internal class ThinClientUserManagerTest {
  val stdout = System.out
  // Capture starts when the instance is built, so notifications and dialog prompts end up in out.
  // restore puts stdout back after each test.
  val out = ByteArrayOutputStream().also { System.setOut(PrintStream(it)) }
  val model = UserModel()
  val manager = ThinClientUserManager(Project())
  // Added while fields initialize, before init binds the manager, so tests rely on the manager
  // seeing users already in the model.
  val bob = add("bob")
  val id = bob.userId
  val x = RdUserId("x")
  val lead get() = manager.lead.value
  val sent = mutableListOf<Any>()

  init {
    FrontendProcessInfo.clientId = "me"
    manager.bindWithModel(model)
    add("me")
    FrontendProcessInfo.isController = false
    ThinClientUnattendedHostControlHost.session.value = null
    for (signal in listOf(model.jumpTo, model.followingRequest, model.stopFollowingRequest))
      signal.advise(manager.serviceLifetime) { sent += it }
  }

  @After fun restore() = System.setOut(stdout)

  fun add(name: String) = RdUserModel(RdUserId(name), name, 0).also {
    model.userProperties[it.userId] = RdUserProperties()
    model.users[it.userId] = it
  }

  fun fails(action: () -> Unit) = assertThrows(Exception::class.java, action)

  fun ask(force: Boolean, from: RdUserId = id) = model.followingRequest.fire(RdUserFollowingRequest(from, force))

  fun texts(user: RdUserModel) = manager.createUserActions(user).map { it.text }

  @Test fun join() = assertTrue(manager.sessionEnabledProperty.value)

  @Test fun users() {
    // The expected names show < and > dropped from this name, and show bob gone once removed.
    model.users[x] = RdUserModel(x, "a<b>", 0)
    assertSame(model.userProperties[id], manager.getUserProperties(manager.getUserById(id)!!))
    model.users.remove(id)
    assertEquals(listOf("me", "ab"), manager.connectableUsers.entries.map { it.key.user.name })
    assertEquals("me", manager.me.value?.name)
  }

  @Test fun connected() {
    model.userProperties[id]!!.connected.value = true
    assertTrue(manager.connectableUsers.entries.first().key.connected.value)
  }

  @Test fun followers() {
    model.followers.add(id)
    assertTrue(bob in manager.followersList)
    model.followers.remove(id)
    // An id with no user throws out of add. followersList stays empty.
    fails { model.followers.add(x) }
    assertTrue(manager.followersList.entries.isEmpty())
  }

  @Test fun follow() {
    manager.startFollowing(bob)
    assertEquals(bob, manager.recentLead.value)
    // Setting follow on the model directly is what makes ann the recent lead that stopFollowing
    // leaves behind.
    model.follow.value = add("ann").userId
    manager.stopFollowing()
    assertNull(model.follow.value ?: lead)
    assertEquals("ann", manager.recentLead.value?.name)
  }

  @Test fun jump() {
    manager.jumpTo(bob)
    assertEquals(listOf(id), sent)
  }

  @Test fun ownRequestsAreNotIncoming() {
    manager.requestFollowing(bob, true)
    manager.requestStopFollowing(bob)
    assertEquals(listOf(RdUserFollowingRequest(id, true), id), sent)
    assertNull(lead)
  }

  @Test fun incomingFollowRequest() {
    // These are the answers for the two dialogs: the first ask is declined, the second accepted.
    System.setIn("n\ny\n".byteInputStream())
    ask(false)
    assertNull(lead)
    ask(false)
    assertEquals(bob, lead)
    manager.stopFollowing()
    // A forced ask needs no dialog and prints a notification. One from an unknown id throws.
    ask(true)
    assertEquals(bob, lead)
    assertTrue("bob made" in "$out")
    fails { ask(true, x) }
  }

  @Test fun incomingStopRequest() {
    manager.startFollowing(bob)
    // A stop request naming bob throws. Only one naming the local user ends following.
    fails { model.stopFollowingRequest.fire(id) }
    model.stopFollowingRequest.fire(RdUserId("me"))
    assertNull(lead)
    assertTrue("stop" in "$out")
  }

  @Test fun retarget() {
    model.followingRetarget.fire(RdUserFollowingRetarget(bob, add("ann")))
    assertTrue("bob passed the lead to ann" in "$out")
  }

  @Test fun userActions() {
    assertEquals(listOf("Follow", "Jump To", "Ask to Follow Me", "Force to Follow Me"), texts(bob))
    manager.startFollowing(bob)
    model.followers.add(id)
    // Index 0 toggles because bob leads, and index 4 appears because he follows.
    assertEquals(listOf("Stop Following", "Stop Following Me"), texts(bob).slice(listOf(0, 4)))
    assertEquals(0, texts(manager.me.value!!).size)
    FrontendProcessInfo.isController = true
    assertEquals(0, texts(bob).size)
  }

  @Test fun kick() {
    ThinClientUnattendedHostControlHost.session.value = UnattendedHostControlConnection().apply {
      model.session.value = UnattendedHostSession().apply { kickUser.advise(manager.serviceLifetime) { sent += it } }
    }
    // With a session, a host user still gets only the four base actions. Bob also gets a separator
    // and Kick, which fires his id.
    assertEquals(4, texts(add("host")).size)
    assertEquals(listOf("-", "Kick"), texts(bob).drop(4))
    manager.createUserActions(bob).last().actionPerformed(AnActionEvent())
    assertEquals(listOf(id), sent)
  }
}
