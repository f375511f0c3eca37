package com.brirobex.privymermaid.ui

// Maps a list index to the key of the item at that index.
class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside 0 until items.size makes items[index] throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
