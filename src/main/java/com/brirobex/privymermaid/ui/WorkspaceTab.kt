/*
 * Declares three workspace tab values, whose ordinals 0, 1 and 2 follow declaration order.
 */
package com.brirobex.privymermaid.ui

enum class WorkspaceTab { PREVIEW, SOURCE, PRO }
