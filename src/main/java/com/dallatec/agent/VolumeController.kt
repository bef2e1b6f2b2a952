package com.dallatec.agent

interface VolumeController {
    /**
     * The Boolean result reports whether the direction was accepted.
     */
    fun adjust(direction: String): Boolean
}
