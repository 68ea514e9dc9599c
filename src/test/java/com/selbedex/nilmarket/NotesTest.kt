/*
 * Checks the note feed end to end against Store: the first check only records the newest id, and
 * later checks post one notification per unseen item. Each test points the stored feed URL at a
 * fresh Store answer, then runs a check directly, through the Waker's receiver or through
 * NoteWorker. Results are read from the shared preferences and the shadow NotificationManager.
 */
package com.selbedex.nilmarket

import android.app.NotificationManager
import android.content.Context
import android.content.Intent

import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

import java.util.UUID

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("nilmarket", Context.MODE_PRIVATE)

    /**
     * Resets Store to answer only /notes with this latest id and items, and points the remembered
     * feed there.
     */
    private fun feed(latest: Int, items: String) {
        Store.reset { if (it.path == "/notes") """{"latest": $latest, "items": [$items]}""" else "" }
        Notes.rememberUrl(app, "${Store.base}/notes")
    }

    @Test fun feedBaselinesFirstThenShowsNewItemsAndKeepsNewestId() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        feed(5, """{"id": 5, "title": "old", "text": "t"}""")
        // With no stored id the check only baselines note_last to 5 and shows nothing.
        Notes.check(app)
        await { prefs.getInt("note_last", 0) == 5 }
        assertEquals(0, nm.allNotifications.size)

        // Item 4 is at or below the stored 5 and is skipped; 7 and 8 are new, so two notifications
        // show and note_last moves to 9.
        feed(9, """{"id": 4, "title": "seen"}, {"id": 7, "title": "Sale", "text": "t", "link": "https://shop.example/p/7"},
            {"id": 8, "title": "Blog", "text": "t", "link": "https://blog.example/", "out": 1}""")
        Notes.check(app)
        await { prefs.getInt("note_last", 0) == 9 }
        // since carries the stored id, and reset cleared the earlier request.
        assertEquals(listOf("/notes?since=5"), Store.asked)
        assertEquals(2, nm.allNotifications.size)
        // Notification ids follow item ids; an in-app link opens MainActivity with the link as its
        // data.
        val inApp = shadowOf(nm.getNotification(7).contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, inApp.component?.className)
        assertEquals("https://shop.example/p/7", inApp.dataString)
        // An item marked out opens as a plain view intent with no component, so another app takes
        // it.
        val out = shadowOf(nm.getNotification(8).contentIntent).savedIntent
        assertNull(out.component)
        assertEquals(Intent.ACTION_VIEW to "https://blog.example/", out.action to out.dataString)
    }

    @Test fun wakerFetchesAndRearms() {
        feed(3, "")
        // The receiver fetches and then sets its next alarm.
        Waker().onReceive(app, Intent(app, Waker::class.java))
        await { prefs.getInt("note_last", 0) == 3 }
        assertWakerArmed()
    }

    @Test fun noteWorkerFetches() {
        feed(3, "")
        // Casts null to whatever type is asked, filling the remaining WorkerParameters arguments
        // with null.
        @Suppress("UNCHECKED_CAST") fun <T> none() = null as T
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, listOf(), WorkerParameters.RuntimeExtras(),
            0, 0, none(), none(), none(), none(), none())
        // doWork runs on the test thread here and reports success once the fetch is done.
        assertEquals(ListenableWorker.Result.success(), Notes.NoteWorker(app, params).doWork())
        assertEquals(3, prefs.getInt("note_last", 0))
    }
}
