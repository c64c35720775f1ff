// Stand-in for the host IDE's facts on the front end process and the local client.
package com.intellij.platform.frontend.split

object FrontendProcessInfo {
  var isController = false
  var clientId = ""
}
