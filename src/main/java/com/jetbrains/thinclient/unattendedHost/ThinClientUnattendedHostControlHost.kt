/*
 * Nests an optional unattended-host session inside a connection held in one global property.
 * Either level may be null. The session's kickUser signal carries the id to kick.
 */
package com.jetbrains.thinclient.unattendedHost

import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

class UnattendedHostSession {
  val kickUser = Signal<RdUserId>()
}

class UnattendedHostControlModel {
  val session = Property<UnattendedHostSession?>(null)
}

class UnattendedHostControlConnection {
  val model = UnattendedHostControlModel()
}

object ThinClientUnattendedHostControlHost {
  val session = Property<UnattendedHostControlConnection?>(null)

  fun getInstance() = this
}
