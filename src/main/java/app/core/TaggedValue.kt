/*
 * Pairs a required string tag with an optional string value.
 */
package app.core

class TaggedValue(@JvmField val tag: String, @JvmField val value: String?)
