/*
 * Declares a contract for opening an app by package name, returning a Boolean result.
 */
package com.dallatec.agent

interface AppLauncher {
    fun openPackage(packageName: String): Boolean
}
