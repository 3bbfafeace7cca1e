// The WebView client whose events go to the Dart side, with the API and registrar it reports through.
package webview

import B3.f_2
import B3.m_2
import app.dispatch.CodecHolder

class ApiHolder(@JvmField val api: Api) {
    class Api(@JvmField val registrar: Registrar)

    class Registrar(@JvmField val binaryMessenger: f_2) {
        fun codec(): m_2 = CodecHolder.codec.value
    }
}
