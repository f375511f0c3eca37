/*
 * Turns the view model's setModel into a function value usable as a callback.
 */
package com.brirobex.privymermaid.ui

internal fun modelSelector(viewModel: AppViewModel): (String) -> Unit = viewModel::setModel
