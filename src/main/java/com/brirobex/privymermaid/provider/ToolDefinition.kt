package com.brirobex.privymermaid.provider

data class ToolDefinition(val function: FunctionToolDefinition)
