/*
 * Builds the settings screen: a scrollable column with a page title and one permissions card whose
 * Open button asks the navigator to show the permissions page. render keeps no state of its own,
 * and that button is the page's only route to the navigator.
 */
package com.dallatec.agent

import android.view.View

internal class SettingsPage(
    private val ui: AgentUiComponents,
    private val navigator: AgentNavigator,
) {
    fun render(): View {
        val content = ui.contentColumn().apply {
            addView(ui.title(ui.text(R.string.page_settings)))
            addView(
                ui.card().apply {
                    addView(ui.title(ui.text(R.string.card_permissions_title), 17f))
                    addView(ui.body(ui.text(R.string.permissions_entry_desc)))
                    addView(ui.primaryButton(ui.text(R.string.action_open)) { navigator.showPermissions() })
                },
            )
        }
        return ui.scrollContainer(content)
    }
}
