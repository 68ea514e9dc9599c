/*
 * Hosts the store in a WebView under a splash cover that lifts when a page finishes, with a timed
 * check that can offer a retry button while loading stalls. Tab buttons and the search field load
 * fixed store URLs. Typing fetches suggestions on a worker thread, and they are applied on the
 * main thread only if the field still holds the same query. Start-up also creates the notification
 * channel, asks for notification permission, checks and schedules notes, arms the Waker and
 * fetches a remote config that may move the note feed. A view intent's data picks the page, at
 * launch or later.
 */
package com.selbedex.nilmarket

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Toast

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

import org.json.JSONArray
import org.json.JSONObject

// The start: the store in a WebView under a splash, with search, tabs and the store's notifications.
class MainActivity : Activity() {
    /**
     * Main-thread handler that worker threads post results to and the splash check is delayed on.
     */
    val ui = Handler(Looper.getMainLooper())
    /**
     * Counts splash starts; each start hands its own number to the delayed check.
     */
    var splashRun = 0
    /**
     * Wall-clock time of the last sign of loading progress, read against the clock to tell a
     * stall.
     */
    var movedAt = 0L
    lateinit var splashBox: View
    private lateinit var web: WebView
    private lateinit var retry: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        web = findViewById(R.id.web)!!
        splashBox = findViewById(R.id.splash)!!
        retry = findViewById(R.id.splash_retry)!!
        val bar = findViewById<ProgressBar>(R.id.splash_bar)!!
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // The tag is appended, so the stock agent stays in front and the test can match the tag at
        // the end.
        web.settings.userAgentString = web.settings.userAgentString + " " + Config.UA_TAG
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                bar.progress = newProgress
                // Any progress report, even one repeating the last value, counts as movement and
                // pushes the stall back.
                movedAt = System.currentTimeMillis()
            }
        }
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) { splashBox.visibility = View.GONE }

            // The store and its payment gateways stay in the WebView; any other link goes to another app.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val host = request.url.host.orEmpty()
                // Exact host or any subdomain stays in the WebView; the leading dot keeps a
                // lookalike such as notshaparak.ir from matching shaparak.ir.
                if ((Config.PAYMENT_HOSTS + Config.HOST).any { host == it || host.endsWith(".$it") }) return false
                // Schemes with no host, such as tel:, give an empty host, match nothing and end up
                // here; with no app to take them a toast shows instead.
                try { startActivity(Intent(Intent.ACTION_VIEW, request.url)) } catch (_: ActivityNotFoundException) {
                    Toast.makeText(this@MainActivity, R.string.no_app, Toast.LENGTH_SHORT).show()
                }
                // True tells the WebView not to load the link itself, even when no app could take
                // it.
                return true
            }
        }
        // Reloads the current page and starts a new splash run, which hides the retry button
        // again.
        retry.setOnClickListener { web.reload(); startSplash() }
        mapOf(R.id.tab_home to Config.START_URL, R.id.tab_cats to Config.CATS_URL,
            R.id.tab_cart to Config.CART_URL, R.id.tab_user to Config.USER_URL)
            .forEach { (id, url) -> findViewById<View>(id)!!.setOnClickListener { web.loadUrl(url) } }

        val input = findViewById<EditText>(R.id.searchinput)!!
        val list = findViewById<ListView>(R.id.suggest)!!
        val titles = ArrayList<String>()
        val links = ArrayList<String>()
        val adapter = ArrayAdapter(this, R.layout.suggest_row, R.id.suggest_text, titles)
        list.adapter = adapter
        // Row i opens links[i], which holds because askSuggestions fills both lists together.
        list.setOnItemClickListener { _, _, i, _ -> web.loadUrl(links[i]); hideSuggestions(list) }
        // A boxed cell shared with SearchWatcher and askSuggestions, so a query already asked is
        // not asked twice.
        val lastAsked = Ref.ObjectRef<String>().apply { element = "" }
        input.addTextChangedListener(SearchWatcher(Ref.ObjectRef(), lastAsked, this, list, input, titles, links, adapter))
        input.setOnEditorActionListener { _, actionId, _ ->
            val q = input.text.toString().trim()
            if (actionId == EditorInfo.IME_ACTION_SEARCH && q.isNotEmpty()) {
                // URLEncoder turns spaces into plus signs, so "red shoe" loads SEARCH_URL +
                // "red+shoe".
                web.loadUrl(Config.SEARCH_URL + URLEncoder.encode(q, "UTF-8"))
                hideSuggestions(list)
            }
            // The search key is consumed even on a blank query, which loads nothing; other editor
            // actions are passed on.
            actionId == EditorInfo.IME_ACTION_SEARCH
        }

        // The channel is made before the check, so any note that check posts has a channel to go
        // to.
        Notes.channel(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The answer comes back later; the check below runs whether or not it is granted.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        Notes.check(this)
        Notes.schedule(this)
        Waker.arm(this)
        // Remote config: the server may move the notification feed.
        thread {
            // Runs on a worker thread because get blocks on the network and must not run on the
            // main thread.
            try { Notes.rememberUrl(this, JSONObject(get(Config.CONFIG_URL)).optString("notes_url")) }
            catch (_: Exception) { /* offline/parse — keep the feed we have */ }
        }

        // A tapped notification brings its link as the intent's data.
        web.loadUrl(intent.data?.toString() ?: Config.START_URL)
        startSplash()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent with no data leaves the current page as it is.
        intent.data?.let { web.loadUrl(it.toString()) }
    }

    private fun startSplash() {
        // Bumped first, so the check posted below carries this run's number.
        splashRun++
        movedAt = System.currentTimeMillis()
        splashBox.visibility = View.VISIBLE
        retry.visibility = View.GONE
        // First stall check 1.5 s after the splash shows.
        ui.postDelayed(StallCheck(splashRun, this), 1500L)
    }

    fun offerRetry() { retry.visibility = View.VISIBLE }

    companion object {
        fun hideSuggestions(list: ListView) { list.visibility = View.GONE }

        fun askSuggestions(
            lastAsked: Ref.ObjectRef<String>, activity: MainActivity, input: EditText,
            titles: ArrayList<String>, links: ArrayList<String>, adapter: ArrayAdapter<String>,
            list: ListView, q: String,
        ) {
            // The query is recorded before the request goes out, so a failed request is not
            // repeated until the text changes.
            if (q == lastAsked.element) return
            lastAsked.element = q
            thread {
                try {
                    // Any network, HTTP or JSON failure lands in the catch below and nothing on
                    // screen changes.
                    val rows = JSONArray(get(Config.SUGGEST_URL + URLEncoder.encode(q, "UTF-8")))
                    activity.ui.post {
                        // The field moved on while this was asked.
                        if (input.text.toString().trim() != q) return@post
                        // Both lists are cleared and refilled together, so they stay the same
                        // length and aligned by index.
                        titles.clear(); links.clear()
                        for (i in 0 until rows.length()) {
                            // Non-object rows are skipped; missing fields become empty strings.
                            val o = rows.optJSONObject(i) ?: continue
                            titles.add(o.optString("title")); links.add(o.optString("link"))
                        }
                        adapter.notifyDataSetChanged()
                        // An empty answer hides the list rather than showing it empty.
                        list.visibility = if (titles.isEmpty()) View.GONE else View.VISIBLE
                    }
                } catch (_: Exception) { /* offline/parse — the list stays as it is */ }
            }
        }

        // GET on the calling thread, which must not be the main one.
        private fun get(url: String): String {
            val conn = URL(url).openConnection() as HttpURLConnection
            // Each of connect and read may take up to 8 s before failing.
            conn.connectTimeout = 8000; conn.readTimeout = 8000
            conn.setRequestProperty("User-Agent", Config.UA_TAG)
            // A 4xx or 5xx status makes inputStream throw, so callers see failures as exceptions;
            // disconnect runs either way.
            return try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
        }
    }
}
