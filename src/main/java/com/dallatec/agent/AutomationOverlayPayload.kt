/*
 * Groups the overlay boxes belonging to one automation node, identified by its type and id.
 */
package com.dallatec.agent

data class AutomationOverlayPayload(
    val nodeType: String,
    val nodeId: String,
    val boxes: List<AutomationOverlayBox>,
)
