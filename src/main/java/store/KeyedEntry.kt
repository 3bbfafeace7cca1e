// A key in a registry whose root holds the stored data; the root may be replaced at any time.
package store

class KeyedEntry(@JvmField val registry: Registry, @JvmField val key: String) {
    class Registry(@JvmField var root: Any?)
}
