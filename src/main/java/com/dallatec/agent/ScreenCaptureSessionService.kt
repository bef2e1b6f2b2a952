/*
 * Runs the screen-capture session as a foreground service. A start command puts the service in the
 * foreground, then takes the stored consent once and hands the projection to the session store,
 * passing stopSelf so the service ends when the projection does. A missing consent stops the
 * service at once. The stop action and onDestroy both end the session in the store.
 */
package com.dallatec.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Holds the foreground notification while a capture session runs. START takes the stored consent;
 * STOP, or the system ending the projection, ends the session and the service.
 */
class ScreenCaptureSessionService : Service() {
    companion object {
        private const val CHANNEL_ID = "screen_capture"
        private const val NOTIFICATION_ID = 4102
        private const val ACTION_STOP = "com.dallatec.agent.STOP_SCREEN_CAPTURE"
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stop is checked first, so it never enters the foreground or consumes a consent.
        if (intent?.action == ACTION_STOP) {
            ScreenCaptureSessionStore.stop()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // The projection may be obtained only once the service is foreground with the
        // mediaProjection type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            // Before Android 10, startForeground takes no service type.
            startForeground(NOTIFICATION_ID, buildNotification())
        }
        val projection = ScreenCaptureProjectionStore.consumeProjectionRequest(this)
        // Without a stored consent, or when the system refuses it, the service ends instead of
        // holding a notification with no session.
        if (projection == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        ScreenCaptureSessionStore.start(this, projection) { stopSelf() }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The system may destroy the service without a stop action; the session must end with it
        // either way.
        ScreenCaptureSessionStore.stop()
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_screen_capture_channel),
                NotificationManager.IMPORTANCE_LOW
            )
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notification_screen_capture_active))
            .setOngoing(true)
            .build()
    }
}
