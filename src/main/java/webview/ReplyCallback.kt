// The Dart side's answer to a WebView client event (kind 18 login request, 25 HTTP auth request).
package webview

import A2.n_2

class ResultCollector(@JvmField val kind: Int) : (Result<Any?>) -> Unit {
    var result: Result<Any?>? = null

    override fun invoke(outcome: Result<Any?>) {
        result = outcome
    }
}

class ReplyCallback(private val callback: ResultCollector, @JvmField val kind: Int) : n_2.Reply {
    override fun reply(reply: Any?) = callback(
        if (reply != null) Result.success(reply)
        else Result.failure(IllegalStateException(
            "No answer to " + if (kind == 18) "onReceivedLoginRequest" else "onReceivedHttpAuthRequest"))
    )
}
