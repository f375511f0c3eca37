/*
 * Turns the view model's setStream into a function value usable as a callback.
 */
package com.brirobex.privymermaid.ui

internal fun streamToggle(viewModel: AppViewModel): (Boolean) -> Unit = viewModel::setStream
