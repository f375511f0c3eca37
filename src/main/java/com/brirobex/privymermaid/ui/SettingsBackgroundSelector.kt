/*
 * Turns the view model's selectBackground into a function value usable as a callback.
 */
package com.brirobex.privymermaid.ui

import com.brirobex.privymermaid.model.PreviewBackground

internal fun backgroundSelector(viewModel: AppViewModel): (PreviewBackground) -> Unit = viewModel::selectBackground
