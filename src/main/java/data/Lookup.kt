// A stored value and the values under its keys.
package data

class Lookup(@JvmField val value: Any?, private val children: Map<String, Lookup> = emptyMap()) {
    fun find(key: String): Lookup = children[key] ?: Lookup(null)
}
