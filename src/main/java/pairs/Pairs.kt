/*
 * Holds two untyped values, which Java reads directly as fields.
 */
package pairs

class ObjectPair(@JvmField val first: Any?, @JvmField val second: Any?)
