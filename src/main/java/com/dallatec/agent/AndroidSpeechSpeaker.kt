/*
 * Speaks one text through Android text-to-speech and blocks the calling thread until the utterance
 * finishes, fails or times out, then returns a JSON summary. Each call creates a fresh engine and
 * waits on a latch for its init callback. It then picks a locale and registers a progress listener
 * keyed to a random utterance id. A second latch, released by that listener, holds the call until
 * speech ends. The engine is shut down in the finally block on every exit path, so no engine
 * outlives a call.
 */
package com.dallatec.agent

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import org.json.JSONObject
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class AndroidSpeechSpeaker(private val context: Context) : SpeechSpeaker {
    override fun speak(text: String, language: String): JSONObject {
        val initializationLatch = CountDownLatch(1)
        val initializationStatus = AtomicInteger(TextToSpeech.ERROR)
        // The init callback may arrive on another thread, so the status is passed through an
        // AtomicInteger that starts as ERROR.
        val tts = TextToSpeech(context.applicationContext) { status ->
            initializationStatus.set(status)
            initializationLatch.countDown()
        }

        try {
            if (!initializationLatch.await(5, TimeUnit.SECONDS)) {
                throw IllegalStateException("Android TTS initialization timed out")
            }
            if (initializationStatus.get() != TextToSpeech.SUCCESS) {
                throw IllegalStateException("Android TTS initialization failed")
            }

            // A blank language, or a tag that parses to an empty language, falls back to the
            // device default, so "" speaks in Locale.getDefault() while "de-DE" asks for German.
            val locale = language.trim().takeIf { it.isNotBlank() }
                ?.let(Locale::forLanguageTag)
                ?.takeIf { it.language.isNotBlank() }
                ?: Locale.getDefault()
            // Only missing data and an unsupported language throw; any other result continues with
            // whatever voice the engine picked.
            when (tts.setLanguage(locale)) {
                TextToSpeech.LANG_MISSING_DATA, TextToSpeech.LANG_NOT_SUPPORTED -> {
                    throw IllegalStateException("Android TTS language is not supported: ${locale.toLanguageTag()}")
                }
            }

            val completionLatch = CountDownLatch(1)
            val speechError = AtomicReference<String?>(null)
            // A random id lets the listener ignore callbacks that belong to other utterances.
            val utteranceId = "dallatec_${UUID.randomUUID()}"
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(startedUtteranceId: String?) = Unit

                override fun onDone(finishedUtteranceId: String?) {
                    if (finishedUtteranceId == utteranceId) completionLatch.countDown()
                }

                @Deprecated("Android reports detailed errors through the overload with errorCode")
                override fun onError(failedUtteranceId: String?) {
                    if (failedUtteranceId == utteranceId) {
                        speechError.set("unknown")
                        completionLatch.countDown()
                    }
                }

                override fun onError(failedUtteranceId: String?, errorCode: Int) {
                    if (failedUtteranceId == utteranceId) {
                        speechError.set(errorCode.toString())
                        completionLatch.countDown()
                    }
                }
            })

            // QUEUE_FLUSH drops anything already queued on this engine before speaking.
            if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId) != TextToSpeech.SUCCESS) {
                throw IllegalStateException("Android TTS speak request failed")
            }
            // Length is clamped to 1..240 before integer division by 8, so an empty text waits 8
            // s, 100 chars wait 20 s, and 240 or more wait 38 s.
            val timeoutSeconds = text.length.coerceAtLeast(1).coerceAtMost(240).toLong() / 8L + 8L
            val completed = completionLatch.await(timeoutSeconds, TimeUnit.SECONDS)
            // The voice name is read before the timeout check and is empty if the engine reports
            // no voice.
            val voiceName = tts.voice?.name ?: ""
            if (!completed) throw IllegalStateException("Android TTS speak timed out")
            speechError.get()?.let { throw IllegalStateException("Android TTS utterance failed: $it") }

            return JSONObject()
                .put("text", text)
                .put("length", text.length)
                .put("spoken", true)
                .put("language", language)
                .put("locale", locale.toLanguageTag())
                .put("voice", voiceName)
        } finally {
            // Shutting down here frees the engine even when initialization, language selection or
            // speaking threw.
            tts.shutdown()
        }
    }
}
