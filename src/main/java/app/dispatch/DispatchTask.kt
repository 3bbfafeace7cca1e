/*
 * Runs one of four deferred jobs, chosen by kind, and casts its six untyped fields back to the
 * types that job needs. Kinds 0 to 2 each build a channel name and pass a list of captured values,
 * along with a reply object, to the object returned by n_2. Any other kind fetches a JSON document
 * over HTTP and stores one field of it in a shared reference. That fetch expects another thread to
 * await the condition under the same lock. The fields must match the kind, since any mismatch
 * throws a ClassCastException when run() executes.
 */
package app.dispatch

import A2.n_2
import android.util.Log
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import auth.JwkFetcher
import callback.CompletionHandler
import channel.ReplyWrapper
import data.Lookup
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import store.KeyedEntry
import webview.ApiHolder
import webview.ReplyCallback
import webview.ResultCollector

// kind selects which deferred job run() performs; the other fields carry that job's captured values
class DispatchTask(
    @JvmField val target: Any?,
    @JvmField val source: Any?,
    @JvmField val handler: Any?,
    @JvmField val signal: Any?,
    @JvmField val result: Serializable?,
    @JvmField val kind: Int
) : Runnable {

    // Background key fetch (target=URL, result=Ref.ObjectRef<String>, source=kid, handler=lock, signal=condition)
    constructor(
        url: URL,
        result: Ref.ObjectRef<String?>,
        kid: String,
        lock: ReentrantLock,
        condition: Condition
    ) : this(url, kid, lock, condition, result, 3)

    /**
     * Any kind outside 0 to 2 falls into the fetch branch, not only the value 3 set by the
     * secondary constructor.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // Hands a transaction to the Dart side's transaction handler
                val holder = target as Holder
                val timedValue = source as TimedValue
                val entry = handler as KeyedEntry
                val outerLatch = signal as CountDownLatch
                val resultRef = this.result as Ref.ObjectRef<*>

                val messenger = holder.messenger
                // Reads the current value stored under entry.key; a registry root that is not a
                // Lookup throws here before anything is sent.
                val storedValue = (entry.registry.root as Lookup).find(entry.key).value
                // The latch and result reference belong to whoever created this task, and are
                // passed to the reply handler.
                val reply = CompletionHandler(1, outerLatch, resultRef)

                val messageChannelSuffix = ""
                // A suffix such as "b" would append ".b" to the endpoint; an empty suffix leaves
                // the base name unchanged.
                val channelNameSuffix = if (messageChannelSuffix.length > 0) "." + messageChannelSuffix else ""
                val endpoint = "dev.flutter.pigeon.firebase_database_platform_interface.FirebaseDatabaseFlutterApi.callTransactionHandler$channelNameSuffix"
                val codec = CodecHolder.codec.value

                // The arguments go in the order time, then stored value, and the endpoint is also
                // handed to the ReplyWrapper.
                n_2(messenger, endpoint, codec).K(listOf(timedValue.time, storedValue), ReplyWrapper(2, reply, endpoint))
            }

            1 -> {
                // Forwards a login request to the Dart side's WebViewClient
                val apiHolder = target as ApiHolder
                val view = source as WebView
                val realm = handler as String
                // The account may be null; it is still sent as a null entry in the argument list.
                val account = signal as String?
                val args = this.result as String

                val api = apiHolder.api
                val callback = ResultCollector(2)
                val registrar = api.registrar

                val channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedLoginRequest"
                n_2(
                    registrar.binaryMessenger,
                    channelName,
                    registrar.codec()
                ).K(listOf(apiHolder, view, realm, account, args), ReplyCallback(callback, 18))
            }

            2 -> {
                // Forwards an HTTP auth request to the Dart side's WebViewClient
                val apiHolder = target as ApiHolder
                val webView = source as WebView
                val authHandler = handler as HttpAuthHandler
                val host = signal as String
                val realm = this.result as String

                val api = apiHolder.api
                val callback = ResultCollector(2)
                val registrar = api.registrar

                val channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest"
                // Same call shape as kind 1; only the channel name, the argument list and the
                // number given to ReplyCallback differ.
                n_2(
                    registrar.binaryMessenger,
                    channelName,
                    registrar.codec()
                ).K(listOf(apiHolder, webView, authHandler, host, realm), ReplyCallback(callback, 25))
            }

            else -> {
                // Background public key fetch; the waiting thread is signalled whatever the outcome
                val url = target as URL
                @Suppress("UNCHECKED_CAST")
                val result = this.result as Ref.ObjectRef<String?>
                val keyId = source as String
                val lock = handler as ReentrantLock
                val condition = signal as Condition
                val connection = url.openConnection() as HttpURLConnection
                try {
                    // The whole body is read into memory; an HTTP error status makes inputStream
                    // throw, which is caught below.
                    val response = connection.inputStream.bufferedReader().readText()
                    connection.inputStream.close()
                    // If keyId is absent, optString returns its default value instead of null.
                    result.element = JSONObject(response).optString(keyId)
                } catch (e: Exception) {
                    // Failures are only logged, so result.element keeps whatever it held before
                    // and the waiter has to check it.
                    Log.d(JwkFetcher::class.java.name, e.message ?: "Error getting public key")
                } finally {
                    connection.disconnect()
                    // Condition.signal requires holding its lock; the inner finally releases the
                    // lock even if signal throws.
                    lock.lock()
                    try { condition.signal() } finally { lock.unlock() }
                }
            }
        }
    }
}
