package com.brirobex.privymermaid.ui

// Default content type for list items: every item maps to null.
val NullContentType = { _: Any? -> null }
