/*
 * Exercises DocumentRepository and its DAO against an in-memory Room database that each test
 * instance builds and the After method closes. Main-thread queries are allowed because the suspend
 * calls run inside runBlocking on the test thread. names() takes the first emission of the
 * repository's document flow, so the checks see the list in the order the DAO returns it.
 */
package com.brirobex.privymermaid

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.brirobex.privymermaid.data.DocumentRepository
import com.brirobex.privymermaid.data.MermaidDocument
import com.brirobex.privymermaid.data.PrivyMermaidDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentRepositoryTest {
    private val database = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), PrivyMermaidDatabase::class.java)
        .allowMainThreadQueries().build()
    private val dao = database.documents()
    private val repository = DocumentRepository(dao)

    @After
    fun close() = database.close()

    private fun names() = runBlocking { repository.documents.first().map { it.name } }

    @Test
    fun welcomeIsAddedOnlyToAnEmptyTable() = runBlocking {
        repository.ensureWelcome()
        repository.ensureWelcome()
        assertEquals(listOf("Welcome"), names())
        // Deleting through the DAO empties the table without any repository step; once Mine
        // exists, ensureWelcome must leave the table alone.
        dao.delete(dao.mostRecentlyUpdated()!!.id)
        repository.create("Mine")
        repository.ensureWelcome()
        assertEquals(listOf("Mine"), names())
    }

    @Test
    fun namesAreTrimmedWithFallbacks() = runBlocking {
        val plan = repository.create(" Plan ")
        assertEquals("Plan", plan.name)
        // Blank names fall back: create gives Untitled and import gives Imported.
        assertEquals("Untitled", repository.create("   ").name)
        assertEquals("Imported", repository.import("", "x").name)
        assertEquals("Notes", repository.import(" Notes ", "x").name)
        // A blank rename keeps Plan, while Old becomes New after trimming, as the set below
        // confirms.
        repository.rename(plan, "  ")
        repository.rename(repository.create("Old"), " New ")
        assertEquals(setOf("New", "Plan", "Notes", "Imported", "Untitled"), names().toSet())
        // A duplicate takes the source name with " Copy" appended.
        assertEquals("Plan Copy", repository.duplicate(plan).name)
    }

    @Test
    fun deletingTheLastDocumentBringsWelcomeBack() = runBlocking {
        val only = repository.create("Only")
        repository.delete(only)
        assertEquals(listOf("Welcome"), names())
    }

    @Test
    fun daoOrdersByUpdateTimeNewestFirst() = runBlocking {
        assertNull(dao.mostRecentlyUpdated())
        // Rows are inserted with times 10, 30, 20 and must read back newest first as B, C, A.
        dao.upsert(MermaidDocument(id = "a", name = "A", text = "", updatedAt = 10))
        dao.upsert(MermaidDocument(id = "b", name = "B", text = "", updatedAt = 30))
        dao.upsert(MermaidDocument(id = "c", name = "C", text = "", updatedAt = 20))
        assertEquals(listOf("B", "C", "A"), names())
        assertEquals("b", dao.mostRecentlyUpdated()?.id)
        // Upserting id a again replaces its row, so the count stays 3, and its time 40 makes it
        // the newest.
        dao.upsert(MermaidDocument(id = "a", name = "A2", text = "t", updatedAt = 40))
        assertEquals(3, dao.count())
        assertEquals("A2", dao.mostRecentlyUpdated()?.name)
        dao.delete("a")
        assertEquals(listOf("B", "C"), names())
    }
}
