/*
 * Drives MainActivity under Robolectric against the local Store server, checking start-up, splash
 * stall and retry, suggestions, search, tabs, link routing and notification links. Most tests
 * start the activity with setup(), then read the WebView shadow's last loaded URL or fire its
 * clients' callbacks directly. Background results are waited for with await, which runs the main
 * looper until they land.
 */
package com.selbedex.nilmarket

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView

import androidx.work.WorkManager

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through create, start and resume, so onCreate has already loaded
     * a page.
     */
    private fun start(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun MainActivity.web() = shadowOf(requireViewById<WebView>(R.id.web))
    /**
     * The shadow records loadUrl calls; no page is actually fetched.
     */
    private fun MainActivity.url() = web().lastLoadedUrl

    /**
     * Advances the paused main looper's clock, running tasks posted up to that delay.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test fun startOpensStore() {
        val web = start().get().requireViewById<WebView>(R.id.web)
        assertEquals(Config.START_URL, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.userAgentString.endsWith(Config.UA_TAG))
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
    }

    @Test fun startSetsUpNotifications() {
        // Only the config path answers; every other path, including the note feed, gets an empty
        // 404.
        Store.reset { if (it.path == "/nilmarket-appconfig.json") """{"notes_url": "${Store.base}/moved"}""" else "" }
        val a = start().get()
        assertTrue(app.getSystemService(NotificationManager::class.java)!!.notificationChannels.isNotEmpty())
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        // since=0 is the first check, with no note id stored yet.
        await { "/nilmarket-notes.json?since=0" in Store.asked }
        // The periodic schedule is unique work, so exactly one entry exists.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("nilmarket_notes").get().size)
        assertWakerArmed()
        // The remote config's feed is remembered, and the next check asks it.
        val prefs = app.getSharedPreferences("nilmarket", Context.MODE_PRIVATE)
        // The remote config's notes_url is stored on a worker thread, hence the wait.
        await { prefs.getString("note_url", "") == "${Store.base}/moved" }
        Notes.check(app)
        await { "/moved?since=0" in Store.asked }
    }

    @Test fun splashOffersRetryAfterStall() {
        val a = start().get()
        val retry = a.requireViewById<View>(R.id.splash_retry)
        // The clock is pushed back 10 s, but the progress event resets movedAt to now, so the
        // check at 1.5 s sees movement.
        a.movedAt -= 10_000
        a.web().webChromeClient.onProgressChanged(a.requireViewById(R.id.web), 50)
        idleFor(1500)
        assertEquals(View.GONE, retry.visibility)
        // With no new progress the next 1.5 s window finds a 10 s gap, which shows that a check
        // runs again and offers retry.
        a.movedAt -= 10_000
        idleFor(1500)
        assertEquals(View.VISIBLE, retry.visibility)
        retry.performClick()
        assertEquals(1, a.web().reloadInvocations)
        // The retry click is the second splash start.
        assertEquals(2, a.splashRun)
        assertEquals(View.GONE, retry.visibility)
        a.web().webViewClient.onPageFinished(a.requireViewById(R.id.web), Config.START_URL)
        assertEquals(View.GONE, a.splashBox.visibility)
    }

    @Test fun suggestionsFollowTyping() {
        Store.reset { if (it.path == "/wp-admin/admin-ajax.php") {
            val q = it.query.substringAfter("q=")
            """[{"title": "about $q", "link": "https://shop.example/p/$q"}]"""
        } else "" }
        val a = start().get()
        val input = a.requireViewById<EditText>(R.id.searchinput)
        val list = a.requireViewById<ListView>(R.id.suggest)
        // 220 ms is enough for the watcher's delayed ask to run.
        fun type(q: String) { input.setText(q); idleFor(220) }
        type("ch")
        await { list.visibility == View.VISIBLE }
        type("old")
        // "o" replaces "old" before any answer lands, and the list stays hidden.
        type("o")
        assertEquals(View.GONE, list.visibility)
        await { Store.asked.any { it.endsWith("q=old") } }
        // Gives the server time to answer "old"; idleFor(0) then runs the posted block, which
        // drops it because the field now holds "o".
        Thread.sleep(300)
        idleFor(0)
        assertEquals(View.GONE, list.visibility) // the answer for "old" came too late

        type("chair")
        await { list.visibility == View.VISIBLE && list.adapter.getItem(0) == "about chair" }
        type("chair ")
        // The trailing space does not cause a second request for the same query.
        assertEquals(1, Store.asked.count { it.endsWith("q=chair") })
        list.performItemClick(null, 0, 0)
        assertEquals("https://shop.example/p/chair", a.url())
        assertEquals(View.GONE, list.visibility)
    }

    @Test fun searchActionOpensResults() {
        val a = start().get()
        val input = a.requireViewById<EditText>(R.id.searchinput)
        input.setText("  ")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // A blank query loads nothing, so the start page stays.
        assertEquals(Config.START_URL, a.url())
        input.setText("red shoe")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(Config.SEARCH_URL + "red+shoe", a.url())
    }

    @Test fun tabsOpenTheirPages() {
        val a = start().get()
        for ((id, url) in listOf(R.id.tab_cats to Config.CATS_URL, R.id.tab_cart to Config.CART_URL,
                R.id.tab_user to Config.USER_URL, R.id.tab_home to Config.START_URL)) {
            // Blanking the page first means each click must load its own URL, which is also why
            // home comes last.
            a.requireViewById<WebView>(R.id.web).loadUrl("about:blank")
            a.requireViewById<View>(id).performClick()
            assertEquals(url, a.url())
        }
    }

    @Test fun linksStayOnlyForStoreAndPayment() {
        // With the permission already granted, no request leaves a permission activity pending to
        // be mistaken for a started one.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) // so start asks for nothing
        val a = start().get()
        fun tap(url: String) = a.web().webViewClient.shouldOverrideUrlLoading(a.requireViewById(R.id.web),
            object : WebResourceRequest {
                override fun getUrl() = Uri.parse(url)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = mapOf<String, String>()
            })
        assertFalse(tap("https://shop.example/p/1"))
        assertFalse(tap("https://www.shaparak.ir/pay"))
        assertNull(shadowOf(a).nextStartedActivity)
        // A lookalike host outside the store and payment hosts is handed to another app.
        assertTrue(tap("https://notshaparak.ir/x"))
        assertEquals(Uri.parse("https://notshaparak.ir/x"), shadowOf(a).nextStartedActivity.data)
        // Unresolved intents now throw ActivityNotFoundException, so tel: falls to the toast.
        shadowOf(app).checkActivities(true)
        assertTrue(tap("tel:123"))
        assertEquals(app.getString(R.string.no_app), ShadowToast.getTextOfLatestToast())
    }

    @Test fun notificationLinkOpens() {
        fun view(link: String) = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        val c = start(view("https://shop.example/p/1"))
        assertEquals("https://shop.example/p/1", c.get().url())
        // A new intent on the running activity loads its data.
        c.newIntent(view("https://shop.example/p/2"))
        assertEquals("https://shop.example/p/2", c.get().url())
    }
}
