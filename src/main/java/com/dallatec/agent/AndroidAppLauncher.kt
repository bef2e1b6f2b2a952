package com.dallatec.agent

import android.content.Context
import android.content.Intent

class AndroidAppLauncher(private val context: Context) : AppLauncher {
    /**
     * Starts the package's launcher activity in a new task; false when it has none.
     */
    override fun openPackage(packageName: String): Boolean {
        val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return false
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }
}
