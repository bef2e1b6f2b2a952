/*
 * Builds the permissions screen from two live checks: whether the accessibility service instance
 * exists and whether a capture session is active. Each check picks the chip and the button for its
 * card, and the buttons hand off to the navigator. State is read only when render runs, so the
 * page must be rendered again to reflect changes.
 */
package com.dallatec.agent

import android.view.View

internal class PermissionPage(
    private val ui: AgentUiComponents,
    private val navigator: AgentNavigator,
    private val onBack: () -> Unit,
) {
    fun render(): View {
        // Read once per render; the cards receive these values rather than checking again.
        val accessibilityConnected = AgentAccessibilityService.instance != null
        val captureActive = ScreenCaptureSessionStore.isActive
        val content = ui.contentColumn().apply {
            addView(ui.detailHeader(ui.text(R.string.page_permissions), onBack))
            // The overall state is shown only once both permissions are on.
            if (accessibilityConnected && captureActive) {
                addView(ui.statusChip(ui.text(R.string.status_ready), "success"))
            }
            addView(accessibilityCard(accessibilityConnected))
            addView(screenCaptureCard(captureActive))
        }
        return ui.scrollContainer(content)
    }

    private fun accessibilityCard(connected: Boolean): View {
        return ui.card().apply {
            addView(ui.title(ui.text(R.string.accessibility_title), 17f))
            addView(ui.body(ui.text(R.string.permission_accessibility_desc)))
            addView(
                if (connected) {
                    ui.statusChip(ui.text(R.string.status_enabled), "success")
                } else {
                    ui.statusChip(ui.text(R.string.status_not_enabled), "unknown")
                },
            )
            // The button is shown in both states, so a connected service can still be reopened in
            // settings.
            addView(ui.primaryButton(ui.text(R.string.action_open_accessibility_settings)) { navigator.openAccessibilitySettings() })
        }
    }

    private fun screenCaptureCard(active: Boolean): View {
        return ui.card().apply {
            addView(ui.title(ui.text(R.string.screen_capture_title), 17f))
            addView(ui.body(ui.text(R.string.permission_screen_capture_desc)))
            // An active session offers stopping as a secondary action; otherwise starting is the
            // primary one.
            if (active) {
                addView(ui.statusChip(ui.text(R.string.status_active), "success"))
                addView(ui.secondaryButton(ui.text(R.string.action_stop_screen_capture)) { navigator.stopScreenCapture() })
            } else {
                addView(ui.statusChip(ui.text(R.string.status_not_active), "unknown"))
                addView(ui.primaryButton(ui.text(R.string.action_start_screen_capture)) { navigator.requestScreenCapture() })
            }
        }
    }
}
