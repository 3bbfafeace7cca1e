// Hands the Dart side's answer to a CompletionHandler; null means nothing there handles the endpoint.
package channel

import A2.n_2
import callback.CompletionHandler

class ReplyWrapper(
    @JvmField val kind: Int,
    private val handler: CompletionHandler,
    private val endpoint: String
) : n_2.Reply {
    override fun reply(reply: Any?) = handler(
        if (reply != null) Result.success(reply)
        else Result.failure(IllegalStateException("No answer on channel $endpoint"))
    )
}
