// Stand-in for the Flutter engine's message channel.
package A2

import B3.f_2
import B3.m_2

class n_2(private val messenger: f_2, private val name: String, private val codec: m_2) {
    fun interface Reply { fun reply(reply: Any?) }

    fun K(message: Any?, reply: Reply) =
        messenger.send(name, codec.encode(message)) { reply.reply(codec.decode(it)) }
}
