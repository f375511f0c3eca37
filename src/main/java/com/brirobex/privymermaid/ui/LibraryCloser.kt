/*
 * Returns the view model's closeLibrary as a bound no-argument callback.
 */
package com.brirobex.privymermaid.ui

internal fun libraryCloser(viewModel: AppViewModel): () -> Unit = viewModel::closeLibrary
