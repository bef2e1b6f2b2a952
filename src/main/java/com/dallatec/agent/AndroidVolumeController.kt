/*
 * Moves the media stream volume one step up or down while showing the system volume panel, and
 * returns false without any change for other directions.
 */
package com.dallatec.agent

import android.content.Context
import android.media.AudioManager

class AndroidVolumeController(private val context: Context) : VolumeController {
    override fun adjust(direction: String): Boolean {
        // Matching is exact and case-sensitive, so "Up" returns false.
        val adjustDirection = when (direction) {
            "up" -> AudioManager.ADJUST_RAISE
            "down" -> AudioManager.ADJUST_LOWER
            else -> return false
        }
        val audioManager = context.getSystemService(AudioManager::class.java)
        // FLAG_SHOW_UI shows the system volume panel for the change.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, adjustDirection, AudioManager.FLAG_SHOW_UI)
        return true
    }
}
