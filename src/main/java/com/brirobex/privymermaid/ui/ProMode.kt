/*
 * Declares three mode values; no behavior is attached to them here.
 */
package com.brirobex.privymermaid.ui

enum class ProMode { GENERATE, ASK, FIX }
