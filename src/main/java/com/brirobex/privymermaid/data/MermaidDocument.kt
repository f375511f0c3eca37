package com.brirobex.privymermaid.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "documents")
data class MermaidDocument(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val name: String,
    val text: String,
    val updatedAt: Long = System.currentTimeMillis(),
)
