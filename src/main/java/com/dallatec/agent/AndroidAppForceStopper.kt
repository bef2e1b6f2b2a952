package com.dallatec.agent

import android.app.ActivityManager
import android.content.Context
import org.json.JSONObject

class AndroidAppForceStopper(private val context: Context) : AppForceStopper {
    /**
     * An app may only kill another package's background processes; a foreground app keeps
     * running.
     */
    override fun forceStop(packageName: String): JSONObject {
        val activityManager = context.getSystemService(ActivityManager::class.java)
        activityManager.killBackgroundProcesses(packageName)
        return JSONObject()
            .put("packageName", packageName)
            .put("method", "killBackgroundProcesses")
            .put("stopped", true)
    }
}
