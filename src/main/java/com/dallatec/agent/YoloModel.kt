package com.dallatec.agent

import java.io.File

/**
 * A bundled detector model as read from models/<id>/config.json.
 */
internal data class YoloModel(
    val modelId: String,
    val modelFile: File,
    val labels: YoloLabels,
    val outputFormat: YoloOutputFormat,
    val inputSizeHint: Int,
)
