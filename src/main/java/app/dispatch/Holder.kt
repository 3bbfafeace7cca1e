// Values that a transaction hand-off (DispatchTask kind 0) captures.
package app.dispatch

import B3.f_2
import B3.m_2

class Holder(@JvmField val messenger: f_2)

class TimedValue(@JvmField val time: Long)

object CodecHolder {
    @JvmField val codec = lazy<m_2> { object : m_2 {} }
}
