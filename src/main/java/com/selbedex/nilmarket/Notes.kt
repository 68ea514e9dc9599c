/*
 * Polls a server JSON feed of notifications and posts the unseen ones as system notifications. A
 * cursor of the highest id seen is kept in shared preferences. check() runs a fetch on a fresh
 * thread. NoteWorker runs the same fetch whenever the work registered by schedule() fires. The
 * feed address is whatever rememberUrl() saved, or Config.NOTES_URL if nothing was saved.
 * channel() creates the CHANNEL id that show() posts to, and it should run before any notification
 * is posted.
 */
package com.selbedex.nilmarket

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

import org.json.JSONObject

// Server-driven notifications: the server lists recent notifications in a JSON feed.
// We fetch it, show anything new as a system notification, and remember the newest
// id seen so nothing repeats.
object Notes {
    private const val PREFS = "nilmarket"
    private const val LAST = "note_last"
    private const val URL_KEY = "note_url"
    private const val CHANNEL = "nilmarket_notes"

    fun channel(ctx: Context) {
        val ch = NotificationChannel(CHANNEL, ctx.getString(R.string.note_channel),
            NotificationManager.IMPORTANCE_DEFAULT)
        ch.description = ctx.getString(R.string.note_channel_note)
        ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(ch)
    }

    /**
     * An empty url is ignored, so an earlier saved address stays in use. Nothing here can clear
     * the saved value back to the default.
     */
    fun rememberUrl(ctx: Context, url: String) {
        if (url.isEmpty()) return
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(URL_KEY, url).apply()
    }

    private fun feedUrl(ctx: Context): String {
        val saved = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(URL_KEY, "") ?: ""
        return if (saved.isNotEmpty()) saved else Config.NOTES_URL
    }

    /**
     * fetch does blocking network I/O, so each call gets its own new thread and returns at once.
     */
    fun check(ctx: Context) { thread { fetch(ctx) } }

    private fun fetch(ctx: Context) {
        val url = feedUrl(ctx); if (url.isEmpty()) return
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Zero means no fetch has yet stored a cursor, which triggers the baseline branch below.
        val last = prefs.getInt(LAST, 0)
        try {
            // For example, with the default feed and last = 12, the request is
            // "…/nilmarket-notes.json?since=12". A saved url that already has a query gets
            // "&since=12" appended instead.
            val sep = if (url.contains("?")) "&" else "?"
            val conn = URL("$url${sep}since=$last").openConnection() as HttpURLConnection
            conn.connectTimeout = 8000; conn.readTimeout = 8000; conn.useCaches = false
            conn.setRequestProperty("User-Agent", Config.UA_TAG)
            // The connection is closed even if reading throws. Any failure jumps to the catch at
            // the bottom with LAST untouched, so the next fetch asks with the same since value.
            val body = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
            val json = JSONObject(body)
            // A body without an "items" array returns before any preference is written, even on
            // the first run.
            val items = json.optJSONArray("items") ?: return
            val latest = json.optInt("latest", 0)
            // First run: just baseline the newest id so old notifications don't flood on install.
            if (last < 1) { if (latest > 0) prefs.edit().putInt(LAST, latest).apply(); return }
            // For example, with last = 10 and items with ids 9, 11 and 13, item 9 is skipped, 11
            // and 13 are shown, and maxId ends at 13. The feed's order does not matter.
            var maxId = last
            for (i in 0 until items.length()) {
                val o = items.optJSONObject(i) ?: continue
                val id = o.optInt("id", 0); if (id <= last) continue
                show(ctx, id, o.optString("title"), o.optString("text"), o.optString("link"),
                    o.optInt("out", 0) == 1)
                if (id > maxId) maxId = id
            }
            // "latest" lets the server move the cursor past ids it did not list. With maxId 13 and
            // latest 15, 15 is stored.
            if (latest > maxId) maxId = latest
            if (maxId > last) prefs.edit().putInt(LAST, maxId).apply()
        } catch (_: Exception) { /* offline/parse — try again next time */ }
    }

    private fun show(ctx: Context, id: Int, title: String, text: String, link: String, out: Boolean) {
        if (title.isEmpty()) return
        // Notifications off → don't build anything.
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return
        // Only out = 1 with a link opens the link outside the app. Otherwise MainActivity opens
        // with the link, if any, as its data. SINGLE_TOP hands it to an instance already on top
        // instead of stacking a new one.
        val open: Intent = if (out && link.isNotEmpty()) {
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
        } else {
            Intent(ctx, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                if (link.isNotEmpty()) data = Uri.parse(link)
            }
        }
        // Using the note id as the request code keeps each notification's PendingIntent separate.
        // notify(id) below likewise replaces an earlier notification with the same id.
        val pi = PendingIntent.getActivity(ctx, id, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_note)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setColor(ContextCompat.getColor(ctx, R.color.brand))
            .setColorized(false)
            .build()
        // A denied post is swallowed, and fetch still counts this id as seen, so it is not
        // retried.
        try { NotificationManagerCompat.from(ctx).notify(id, n) } catch (_: SecurityException) { /* perm */ }
    }

    /**
     * Fifteen minutes is WorkManager's smallest periodic interval. UPDATE keeps an already
     * enqueued schedule under the same name rather than starting a second one.
     */
    fun schedule(ctx: Context) {
        val req = PeriodicWorkRequest.Builder(NoteWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "nilmarket_notes", ExistingPeriodicWorkPolicy.UPDATE, req)
    }

    class NoteWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
        /**
         * fetch runs synchronously on the worker's thread, and success is reported even when fetch
         * failed quietly.
         */
        override fun doWork(): Result { fetch(applicationContext); return Result.success() }
    }
}
