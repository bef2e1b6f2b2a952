package com.dallatec.agent

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

class AndroidClipboardBridge(private val context: Context) : ClipboardBridge {
    private val clipboard
        get() = context.getSystemService(ClipboardManager::class.java)

    /**
     * Reads the first item of the primary clip as text; an empty clipboard reads as "".
     */
    override var text: String
        get() = clipboard.primaryClip
            ?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)
            ?.coerceToText(context)
            ?.toString()
            .orEmpty()
        set(value) {
            clipboard.setPrimaryClip(ClipData.newPlainText("dallatec", value))
        }
}
