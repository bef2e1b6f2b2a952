package com.dallatec.agent

/**
 * The tabs of the bottom bar, in display order.
 */
enum class AgentTab {
    FLOWS,
    SETTINGS,
}
