package com.brirobex.privymermaid

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brirobex.privymermaid.ui.AppViewModel
import com.brirobex.privymermaid.ui.PrivyMermaidApp
import com.brirobex.privymermaid.ui.theme.PrivyMermaidTheme

@Composable
fun PrivyMermaidRoot() {
    val application = LocalContext.current.applicationContext as Application
    val viewModel: AppViewModel = viewModel(factory = AppViewModel.Factory(application))
    PrivyMermaidTheme { PrivyMermaidApp(viewModel) }
}
