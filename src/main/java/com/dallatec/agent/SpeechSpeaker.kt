package com.dallatec.agent

import org.json.JSONObject

interface SpeechSpeaker {
    /**
     * Blocks until the text is spoken; a blank language means the device default.
     */
    fun speak(text: String, language: String): JSONObject
}
