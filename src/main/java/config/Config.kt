/*
 * Declares a registry that maps a class to its encoder and returns a registry, so registrations
 * can be chained.
 */
package config

import encoding.ValueEncoder

interface EncoderRegistry {
    fun registerEncoder(clazz: Class<*>, encoder: ValueEncoder): EncoderRegistry
}
