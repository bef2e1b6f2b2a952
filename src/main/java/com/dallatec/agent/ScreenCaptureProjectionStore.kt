package com.dallatec.agent

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager

/**
 * Keeps the user's last screen-capture consent. A consent can start only one projection, so it is
 * handed on once and then forgotten.
 */
object ScreenCaptureProjectionStore {
    private var resultCode = 0
    private var resultData: Intent? = null

    fun createPermissionIntent(context: Context): Intent {
        return context.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent()
    }

    @Synchronized
    fun updateProjection(resultCode: Int, data: Intent) {
        this.resultCode = resultCode
        resultData = data
    }

    /** Null when no consent is stored or the system refuses it. */
    @Synchronized
    fun consumeProjectionRequest(context: Context): MediaProjection? {
        val data = resultData ?: return null
        resultData = null
        return context.getSystemService(MediaProjectionManager::class.java).getMediaProjection(resultCode, data)
    }
}
