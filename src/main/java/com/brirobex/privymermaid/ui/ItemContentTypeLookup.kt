package com.brirobex.privymermaid.ui

// Maps a list index to the content type of the item at that index.
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Indexes items directly, so index must lie in 0 until items.size.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
