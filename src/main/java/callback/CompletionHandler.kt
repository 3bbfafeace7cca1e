// Keeps a call's outcome in the caller's ref, then releases the caller's latch.
package callback

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class CompletionHandler(
    @JvmField val kind: Int,
    private val latch: CountDownLatch,
    private val result: Ref.ObjectRef<*>
) : (Result<Any?>) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(outcome: Result<Any?>) {
        (result as Ref.ObjectRef<Any?>).element = outcome
        latch.countDown()
    }
}
