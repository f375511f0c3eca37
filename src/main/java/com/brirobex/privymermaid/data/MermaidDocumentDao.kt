package com.brirobex.privymermaid.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface MermaidDocumentDao {
    @Query("SELECT * FROM documents ORDER BY updatedAt DESC")
    fun observeAll(): Flow<List<MermaidDocument>>

    @Query("SELECT COUNT(*) FROM documents")
    suspend fun count(): Int

    @Upsert
    suspend fun upsert(document: MermaidDocument)

    @Query("DELETE FROM documents WHERE id = :id")
    suspend fun delete(id: String)

    @Query("SELECT * FROM documents ORDER BY updatedAt DESC LIMIT 1")
    suspend fun mostRecentlyUpdated(): MermaidDocument?
}
