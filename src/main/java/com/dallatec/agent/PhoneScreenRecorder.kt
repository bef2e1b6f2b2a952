/*
 * Declares starting and stopping a phone screen recording, each returning JSON.
 */
package com.dallatec.agent

import org.json.JSONObject

interface PhoneScreenRecorder {
    fun startRecording(): JSONObject

    fun stopRecording(): JSONObject
}
