package com.brirobex.privymermaid.ui

import com.brirobex.privymermaid.data.LlmEngine

/**
 * Passes the token stored for the given engine to onLoaded.
 */
internal suspend fun loadToken(
    onLoaded: (String) -> Unit,
    model: AppViewModel,
    engine: LlmEngine,
) {
    onLoaded(model.settingsRepository.tokenFor(engine))
}
