/*
 * Creates a null-filled array with one slot per flow, as the combine step's value buffer.
 */
package com.brirobex.privymermaid.ui

import kotlinx.coroutines.flow.Flow

internal class CombineArrayFactory(private val flows: Array<Flow<*>>) : Function0<Array<Any?>> {
    override fun invoke(): Array<Any?> = arrayOfNulls<Any>(flows.size)
}
