/*
 * Runs DispatchTask in several hand-off kinds under Robolectric and checks what reaches the Dart
 * side and what the waiting caller gets back. The fake messenger records every channel and message
 * in sent and answers at once with a fixed value. Main-looper tasks are posted and then drained
 * with idle, so they run on the test thread before the asserts. The key fetch instead runs on its
 * own thread while the test waits on a condition of a lock it holds.
 */
package app.dispatch

import B3.f_2
import android.os.Handler
import android.os.Looper
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import auth.JwkFetcher
import com.sun.net.httpserver.HttpServer
import data.Lookup
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import store.KeyedEntry
import webview.ApiHolder
import webview.ReplyCallback
import webview.ResultCollector

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    private val sent = mutableListOf<Pair<String, Any?>>()

    /**
     * Replying inside send means the whole reply path, including the caller's latch, has finished
     * before post returns; a null answer is how the Dart side reports that nothing handles the
     * channel.
     */
    private fun dart(answer: Any?) = object : f_2 {
        override fun send(channel: String, message: Any?, reply: (Any?) -> Unit) {
            sent += channel to message
            reply(answer)
        }
    }

    private fun post(task: Runnable) {
        Handler(Looper.getMainLooper()).post(task)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun transactionGoesToDartSideWithValueStoredWhenRunAndReleasesCaller() {
        val channel = "dev.flutter.pigeon.firebase_database_platform_interface.FirebaseDatabaseFlutterApi.callTransactionHandler"
        // Both a real answer and null are tried: null must end as a failure naming the channel,
        // yet the latch must still reach zero.
        for (answer in listOf<Any?>("committed", null)) {
            val registry = KeyedEntry.Registry(Lookup("old"))
            val latch = CountDownLatch(1)
            val ref = Ref.ObjectRef<Any?>()
            val task = DispatchTask(Holder(dart(answer)), TimedValue(7L), KeyedEntry(registry, "n"), latch, ref, 0)
            // The root is replaced after the task is built, so an expected message carrying 41
            // shows the value is read when the task runs, not when it is made.
            registry.root = Lookup(null, mapOf("n" to Lookup(41)))
            sent.clear()
            post(task)
            assertEquals(listOf(channel to listOf<Any?>(7L, 41)), sent)
            assertEquals(0L, latch.count)
            val outcome = ref.element as Result<*>
            if (answer != null) assertEquals(Result.success(answer), outcome)
            else assertTrue(outcome.exceptionOrNull()!!.message!!.contains(channel))
        }
    }

    @Test
    fun webViewEventsGoToDartSideInOrder() {
        val client = ApiHolder(ApiHolder.Api(ApiHolder.Registrar(dart("ok"))))
        val view = WebView(RuntimeEnvironment.getApplication())
        val auth = HttpAuthHandler()
        // Kinds 1 and 2 are posted in turn, and sent must list them in that order with every
        // argument, the client first.
        post(DispatchTask(client, view, "realm", null, "args", 1))
        post(DispatchTask(client, view, auth, "host", "realm", 2))
        val base = "dev.flutter.pigeon.webview_flutter_android.WebViewClient."
        assertEquals(listOf(
            base + "onReceivedLoginRequest" to listOf(client, view, "realm", null, "args"),
            base + "onReceivedHttpAuthRequest" to listOf(client, view, auth, "host", "realm")), sent)
    }

    @Test
    fun unansweredWebViewEventIsAFailure() {
        val collector = ResultCollector(2)
        ReplyCallback(collector, 25).reply(null)
        assertEquals("No answer to onReceivedHttpAuthRequest", collector.result!!.exceptionOrNull()!!.message)
    }

    @Test
    fun keyFetchKeepsKeyOrLogsFailureAndWakesWaiterEitherWay() {
        // Port 0 lets the system pick a free port; only /keys has a handler, so /none gets an
        // error response.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/keys") {
            val body = """{"k1":"key-one","k2":"key-two"}""".toByteArray()
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            assertEquals("key-one", fetch("$base/keys"))
            // A failed fetch leaves the earlier value in place and adds exactly one log entry
            // under JwkFetcher's name.
            assertEquals("earlier", fetch("$base/none"))
            assertEquals(1, ShadowLog.getLogsForTag(JwkFetcher::class.java.name).size)
        } finally {
            server.stop(0)
        }
    }

    private fun fetch(url: String): String? {
        // Seeding with earlier makes a failed fetch visible as an unchanged value.
        val result = Ref.ObjectRef<String?>().apply { element = "earlier" }
        val lock = ReentrantLock()
        val condition = lock.newCondition()
        // The lock is taken before the thread starts, so the task cannot signal before await
        // begins waiting; await releases the lock while it waits.
        lock.lock()
        try {
            Thread(DispatchTask(URL(url), result, "k1", lock, condition)).start()
            // await returns false after the 20-second timeout, which fails the test.
            assertTrue(condition.await(20, TimeUnit.SECONDS))
        } finally {
            lock.unlock()
        }
        return result.element
    }
}
