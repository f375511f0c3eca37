/*
 * Turns the view model's setTemperature into a function value usable as a callback.
 */
package com.brirobex.privymermaid.ui

internal fun temperatureSetter(viewModel: AppViewModel): (Float) -> Unit = viewModel::setTemperature
