/*
 * Builds a Kick action that, when performed, fires the session's kickUser signal with that user's
 * id.
 */
package com.intellij.cwm.frontend.users

import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.thinclient.unattendedHost.UnattendedHostSession

internal fun createKickAction(session: UnattendedHostSession, user: RdUserModel) =
  AnAction("Kick") { session.kickUser.fire(user.userId) }
