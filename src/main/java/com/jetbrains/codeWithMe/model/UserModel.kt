/*
 * Holds shared session state as reactive values: users and their properties keyed by id, follower
 * ids and the followed id. It also has signals for jumps, follow and stop requests, and lead
 * handovers.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.*

data class RdUserId(val clientIdValue: String)

/**
 * Equality compares id, name and color.
 */
data class RdUserModel(val userId: RdUserId, val name: String, val colorBucket: Int)

class RdUserProperties {
  val connected = Property(false)
}

data class RdUserFollowingRequest(val userId: RdUserId, val force: Boolean)

data class RdUserFollowingRetarget(val fromUser: RdUserModel, val toUser: RdUserModel)

class UserModel {
  val users = ViewableMap<RdUserId, RdUserModel>()
  val userProperties = ViewableMap<RdUserId, RdUserProperties>()
  val followers = ViewableList<RdUserId>()
  val follow = Property<RdUserId?>(null)
  val jumpTo = Signal<RdUserId>()
  val stopFollowingRequest = Signal<RdUserId>()
  val followingRequest = Signal<RdUserFollowingRequest>()
  val followingRetarget = Signal<RdUserFollowingRetarget>()
}
