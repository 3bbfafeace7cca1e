// Stand-in for the Flutter engine's message codec: the in-process messenger takes messages as they are.
package B3

interface m_2 {
    fun encode(message: Any?): Any? = message
    fun decode(message: Any?): Any? = message
}
