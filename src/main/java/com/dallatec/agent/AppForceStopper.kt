/*
 * Declares a contract for force-stopping an app by package name, returning its outcome as a JSON
 * object.
 */
package com.dallatec.agent

import org.json.JSONException
import org.json.JSONObject

interface AppForceStopper {
    @Throws(InterruptedException::class, JSONException::class)
    fun forceStop(packageName: String): JSONObject
}
