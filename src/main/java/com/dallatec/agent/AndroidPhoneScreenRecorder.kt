/*
 * Passes both recording calls straight to ScreenCaptureSessionStore, supplying the context only
 * when starting.
 */
package com.dallatec.agent

import android.content.Context
import org.json.JSONObject

class AndroidPhoneScreenRecorder(
    private val context: Context
) : PhoneScreenRecorder {
    override fun startRecording(): JSONObject = ScreenCaptureSessionStore.startRecording(context)

    override fun stopRecording(): JSONObject = ScreenCaptureSessionStore.stopRecording()
}
