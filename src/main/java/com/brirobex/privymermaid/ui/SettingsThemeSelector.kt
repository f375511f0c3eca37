/*
 * Turns the view model's selectTheme into a function value usable as a callback.
 */
package com.brirobex.privymermaid.ui

import com.brirobex.privymermaid.model.MermaidTheme

internal fun themeSelector(viewModel: AppViewModel): (MermaidTheme) -> Unit = viewModel::selectTheme
