/*
 * Keeps the guest-side view of session users in step with a shared UserModel and turns its
 * reactive signals into follow, jump and notification actions. Nothing works until bindWithModel
 * stores the model and subscribes to users, followers, follow state and requests for the service
 * lifetime. Outgoing follow requests are fired inside UserRequestFollowingCookie.using, so the
 * matching handlers skip them and the sender gets no prompt of its own. A companion table supplies
 * log and error texts by index, decoding each entry once and caching it.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

internal class ThinClientUserManager(project: Project) : UserManager(project) {
  /**
   * Actions are allowed only when this frontend process is not the controller.
   */
  override val cwmActionsAllowed: Boolean
    get() = !FrontendProcessInfo.isController

  /**
   * Every method that reads model throws UninitializedPropertyAccessException if it runs before
   * bindWithModel.
   */
  private lateinit var model: UserModel

  override fun jumpTo(user: RdUserModel) {
    // toInt keeps only the low 32 bits of the long literal.
    val key = 66406489664494L.toInt()
    logger.debug { decode(-2000259270 - 46548, -2000259270 - 31545, key) + user.userId }

    model.jumpTo.fire(user.userId)
  }

  internal fun bindWithModel(userModel: UserModel) {
    model = userModel

    // Each connectable user's connected flag follows the model's property for as long as the entry
    // lives; if no properties exist for that id when the entry appears, nothing is bound.
    connectableUsers.view(serviceLifetime) { lt, _, connectableUser ->
      model.userProperties[connectableUser.user.userId]?.let { userProperties ->
        userProperties.connected.flowInto(lt, connectableUser.connected)
      }
    }

    // Users are registered with sanitized names, and each registration ends with its entry's
    // lifetime.
    model.users.view(serviceLifetime) { lt, _, user ->
      registerUser(lt, user.sanitizeUser())
    }

    model.followers.view(serviceLifetime) { lt, _, id ->
      val key = 83518728601716L.toInt()
      // A follower id that has no matching user is treated as broken state and throws.
      val user = model.users[id]
                 ?: error(decode(1205450790 - 19760, 1205450790 - 46145, key) + id +
                          decode(1205450790 - 19773, -1205450790 + 27897, key))
      logger.debug {
        decode(1205450790 - 19774, 1205450790 - 15406, key) + user.userId.clientIdValue +
        decode(1205450790 - 19771, 1205450790 - 34475, key) + user.name
      }
      // The follower is added to the list under the entry's lifetime.
      followersList.addUnique(lt, user)
    }

    model.follow.advise(serviceLifetime) { id: RdUserId? ->
      val key = 14555562339424L.toInt()
      if (id == null) {
        logger.debug { decode(81787680 + 35806, -81787680 - 65340, key) }
      }
      else {
        logger.debug { decode(81787680 + 35801, 81787680 + 38787, key) + id }
      }

      // Null clears the lead, and an id missing from users also leaves the lead null.
      leadProperty.value = id?.let { model.users[id] }
    }

    model.followingRequest.advise(serviceLifetime) { request ->
      if (UserRequestFollowingCookie.isLocalChange) return@advise

      val key = 71177351511459L.toInt()
      val user = model.users[request.userId]
                 ?: error(decode(-1153416000 - 60808, -1153547070 + 62782, key) + request.userId +
                          decode(-1153416000 - 60807, -1153416000 - 63239, key))
      logger.debug {
        decode(-1153416000 - 60810, 1153547070 - 57391, key) + user.userId.clientIdValue +
        decode(-1153416000 - 60809, 1153416000 + 51445, key) + user.name
      }
      // Accepting the prompt starts following the requesting user locally.
      UserNotifications.askForFollowOtherUser(project, user, request.force) { startFollowing(user) }
    }

    model.stopFollowingRequest.advise(serviceLifetime) { userId ->
      if (UserRequestFollowingCookie.isLocalChange) return@advise

      val key = 80904033403695L.toInt()
      // A stop request aimed at another user is an error.
      if (me.value?.userId != userId) error(decode(265547820 - 1651, 265547820 - 1431, key))
      // The stop runs and the notice shows only while someone is being followed.
      if (lead.value != null) {
        logger.debug { decode(265547820 - 1646, -265547820 + 6499, key) }
        stopFollowing()
        GuestNotifications.showFollowingStoppedNotification(project)
      }
    }

    model.followingRetarget.advise(serviceLifetime) { retarget ->
      UserNotifications.showFollowingRetargetNotification(project, retarget.fromUser, retarget.toUser)
    }

    // The session is marked enabled on a later event-queue turn, after all subscriptions above are
    // in place.
    application.invokeLater {
      sessionEnabledProperty.set(true)
    }
  }

  /**
   * Only the name changes: every match of the disallowed-character regex is removed, and the id
   * and colour bucket are kept.
   */
  private fun RdUserModel.sanitizeUser() =
    RdUserModel(userId, name.replace(RdConstants.notAllowedNameCharactersRegex, ""), colorBucket)

  override fun startFollowing(user: RdUserModel) {
    // The lookup uses value equality, and singleOrNull returns null for zero or several matches,
    // which clears following.
    val id = model.users.entries.singleOrNull { it.value == user }?.key
    model.follow.value = id
    recentLead = Property(lead.value)
  }

  override fun stopFollowing() {
    // The lead is captured before it is cleared, so recentLead still names the user who was
    // followed.
    val previousLead = Property(lead.value)
    model.follow.value = null
    recentLead = previousLead
  }

  override fun requestFollowing(user: RdUserModel, force: Boolean) {
    // The cookie marks this as a local change so the followingRequest handler ignores it.
    UserRequestFollowingCookie.using {
      model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
    }
  }

  override fun requestStopFollowing(user: RdUserModel) {
    UserRequestFollowingCookie.using {
      model.stopFollowingRequest.fire(user.userId)
    }
  }

  override fun getUserById(id: RdUserId): RdUserModel? = model.users[id]

  override fun getUserProperties(user: RdUserModel): RdUserProperties? = model.userProperties[user.userId]

  override fun createUserActions(user: RdUserModel): List<AnAction> {
    val session = ThinClientUnattendedHostControlHost.getInstance().session.value?.model?.session?.value
    val defaultActions = super.createUserActions(user)

    // A kick action is added only during an unattended-host session and never for the host.
    return if (session != null && !user.isHost())
      defaultActions + listOf(Separator(), createKickAction(session, user))
    else defaultActions
  }

  companion object {
    // per-position xor values used when unpacking the packed string table
    private val CHUNK_KEY = intArrayOf(127, 78, 47, 28, 17, 101, 76)

    // maps the first char of a packed string to the shift applied to both running keys
    private val SHIFT_TABLE = intArrayOf(
      238, 52, 97, 204, 125, 153, 127, 20, 203, 179,
      80, 76, 150, 5, 214, 236, 229, 45, 252, 15,
      57, 232, 86, 206, 227, 215, 193, 241, 247, 118,
      199, 119, 221, 132, 22, 188, 115, 121, 141, 112,
      41, 74, 48, 71, 216, 64, 94, 61, 129, 24,
      33, 92, 46, 200, 95, 6, 32, 13, 168, 207,
      248, 157, 133, 37, 209, 169, 155, 219, 245, 12,
      26, 242, 151, 180, 35, 75, 184, 177, 56, 158,
      159, 60, 21, 30, 81, 65, 72, 249, 68, 78,
      140, 154, 114, 117, 222, 186, 104, 211, 123, 239,
      138, 54, 63, 38, 185, 220, 4, 253, 8, 187,
      198, 105, 10, 18, 181, 58, 0, 218, 28, 167,
      163, 43, 103, 134, 83, 213, 178, 228, 234, 44,
      231, 243, 1, 190, 192, 173, 156, 49, 102, 145,
      99, 226, 223, 205, 126, 230, 191, 109, 254, 250,
      101, 146, 251, 237, 40, 120, 201, 96, 107, 29,
      130, 66, 82, 91, 196, 106, 165, 174, 246, 244,
      240, 50, 69, 208, 47, 87, 9, 131, 128, 113,
      172, 148, 79, 111, 34, 88, 19, 62, 3, 210,
      85, 233, 25, 17, 16, 39, 189, 225, 42, 144,
      195, 7, 70, 255, 152, 137, 136, 31, 84, 98,
      59, 176, 27, 202, 14, 73, 182, 194, 217, 67,
      212, 197, 124, 89, 166, 147, 160, 149, 108, 23,
      55, 93, 36, 11, 224, 183, 139, 116, 170, 142,
      171, 175, 122, 143, 53, 100, 2, 164, 77, 110,
      90, 51, 161, 135, 235, 162
    )

    /**
     * The table is built lazily on the first decode call that misses the cache.
     */
    private val encodedStrings: Array<String?> by lazy { unpackStrings() }
    /**
     * The cache has one slot per table entry, 31 in all, matching the table size.
     */
    private val decodedStrings = arrayOfNulls<String>(31)

    private val logger = logger<ThinClientUserManager>()

    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(31)
      // The second run of chunks starts at the slot count returned by the first, so the two runs
      // fill the table back to back.
      val count = unpackChunks("", 7, 109, strings, 0)
      unpackChunks("", 8, 100, strings, count)
      return strings
    }

    // each chunk is preceded by a char holding its length; the first chunk's length is given
    private fun unpackChunks(blob: String, firstLength: Int, seed: Int, out: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var pos = -1
      while (true) {
        pos++
        val chars = blob.substring(pos, pos + length).toCharArray()
        for (j in chars.indices) {
          // Each char is XORed with the seed combined with the chunk key for its position modulo
          // 7.
          chars[j] = (chars[j].code xor (seed xor CHUNK_KEY[j % CHUNK_KEY.size])).toChar()
        }
        out[count++] = String(chars).intern()
        pos += length
        // The loop ends when the position reaches the end of the blob, and the count of filled
        // slots is returned.
        if (pos >= blob.length) return count
        length = blob[pos].code
      }
    }

    // decodes (and caches) an entry of the string table; even and odd positions use separate running keys
    private fun decode(first: Int, second: Int, key: Int): String {
      // Only the low 16 bits of the mixed value form the table index.
      val index = (first xor key xor 0xffffea8d.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }

      // The non-null assertion throws if the table slot was never filled.
      val chars = encodedStrings[index]!!.toCharArray()
      // The shift comes from the low byte of the first char.
      val shift = SHIFT_TABLE[chars[0].code and 0xff]
      val mixed = second xor key
      // Negative results wrap into 0..255; for example, a low byte of 10 with a shift of 52 gives
      // -42, which becomes 214.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      // The odd-position key comes from bits 8 to 15 of the mixed value and is wrapped the same
      // way.
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key is rotated right by 3 within a byte and XORed with the char just decoded, so
          // each even-position key depends on the earlier decoded chars at even positions; for key
          // 1 the rotation gives 32.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val result = String(chars).intern()
      // Later calls with the same index return the cached string without decoding it again.
      decodedStrings[index] = result
      return result
    }
  }
}
