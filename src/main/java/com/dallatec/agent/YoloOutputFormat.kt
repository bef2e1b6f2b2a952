package com.dallatec.agent

/**
 * Layout of a detector's first output; Auto infers it from the tensor shape.
 */
internal enum class YoloOutputFormat {
    Auto,
    RawYoloNoObjectness,
    RawYoloWithObjectness,
    PostprocessedXyxy,
}
