package com.dallatec.agent

interface ClipboardBridge {
    var text: String
}
