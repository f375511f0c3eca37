package com.brirobex.privymermaid.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [MermaidDocument::class], version = 1, exportSchema = false)
abstract class PrivyMermaidDatabase : RoomDatabase() {
    abstract fun documents(): MermaidDocumentDao

    companion object {
        fun create(context: Context): PrivyMermaidDatabase =
            Room.databaseBuilder(context.applicationContext, PrivyMermaidDatabase::class.java, "privy_mermaid.db").build()
    }
}
