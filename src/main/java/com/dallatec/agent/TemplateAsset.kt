package com.dallatec.agent

import java.io.File

/**
 * An image asset of the bundle's profile, resolved to its file.
 */
internal data class TemplateAsset(
    val id: String,
    val name: String,
    val file: File,
)
