// Stand-in for the Flutter engine's binary messenger, the link to the Dart side; the host hands one in.
package B3

interface f_2 {
    fun send(channel: String, message: Any?, reply: (Any?) -> Unit)
}
