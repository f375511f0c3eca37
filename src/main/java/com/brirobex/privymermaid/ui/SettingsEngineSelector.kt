/*
 * Turns the view model's selectLlmEngine into a function value usable as a callback.
 */
package com.brirobex.privymermaid.ui

import com.brirobex.privymermaid.data.LlmEngine

internal fun engineSelector(viewModel: AppViewModel): (LlmEngine) -> Unit = viewModel::selectLlmEngine
