/*
 * Runs a local HTTP server that records each request path and query and answers with the current
 * `answer` function, so Notes and MainActivity tests need no real network. A JVM-wide URL handler
 * sends https requests for Config.HOST to that server with the same path and query. Tests call
 * reset before each scenario, and `await` and `assertWakerArmed` are shared helpers for
 * looper-driven results and alarm checks.
 */
package com.selbedex.nilmarket

import android.app.AlarmManager
import android.os.Looper

import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.net.URLStreamHandler
import java.util.concurrent.CopyOnWriteArrayList

import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Stands in for the store's server on 127.0.0.1: records each request and answers it with `answer`.
// Config's fixed https://shop.example/... URLs are routed to it; other https URLs go out as before.
object Store {
    /**
     * The server thread appends while test threads read, hence a copy-on-write list.
     */
    val asked = CopyOnWriteArrayList<String>()
    /**
     * Volatile, because tests set it while the server thread reads it.
     */
    @Volatile var answer: (URI) -> String = { "" }
    /**
     * Port 0 lets the OS pick a free port, read back into base.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            asked.add(ex.requestURI.toString())
            val body = answer(ex.requestURI).toByteArray()
            // An empty answer becomes a 404 with no body (length -1), which the app's
            // HttpURLConnection reads as a failure.
            ex.sendResponseHeaders(if (body.isEmpty()) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}"

    init {
        // Built before the factory is installed, so it keeps the default https handler; URL(https,
        // spec) with a full https spec reuses that handler, and other hosts go out without looping
        // back here.
        val https = URL("https://${Config.HOST}/")
        // The JVM allows this factory to be set only once; the object's init runs once per JVM,
        // which keeps to that.
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL) =
                    (if (u.host == Config.HOST) URL(base + u.file) else URL(https, u.toString())).openConnection()
            }
        }
    }

    /**
     * Clears the record before swapping the answer, so each scenario only sees its own requests.
     */
    fun reset(answer: (URI) -> String) { asked.clear(); this.answer = answer }
}

// Runs the main looper until cond holds, for what other threads post to it.
fun await(cond: () -> Boolean) {
    // Fails after 5 s, polling every 20 ms and running whatever other threads posted to the main
    // looper.
    val end = System.currentTimeMillis() + 5000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

// The next alarm is set, and wakes Waker.
fun assertWakerArmed() {
    val am = RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java)
    // Fails with a null pointer if no alarm is scheduled; otherwise the alarm's pending intent
    // must target Waker.
    val alarm = shadowOf(am).peekNextScheduledAlarm()!!
    assertEquals(Waker::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
}
