/*
 * Reads the stored token for an engine from the settings repository and passes it to onLoaded.
 */
package com.brirobex.privymermaid.ui

import com.brirobex.privymermaid.data.LlmEngine

internal suspend fun loadToken(
    onLoaded: (String) -> Unit,
    viewModel: AppViewModel,
    engine: LlmEngine,
) {
    onLoaded(viewModel.settingsRepository.tokenFor(engine))
}
