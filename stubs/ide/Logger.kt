// Stand-in for the host IDE's logger, on java.util.logging: debug is off.
package com.intellij.openapi.diagnostic

typealias Logger = java.util.logging.Logger

inline fun <reified T : Any> logger(): Logger = Logger.getLogger(T::class.java.name)

fun Logger.debug(message: () -> String) = fine(message)
