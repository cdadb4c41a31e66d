/*
 * Immutable record pairing a parsed configuration with its ID, name and timestamp strings.
 */
package dev.selriro.android

data class Preset(val id: String, val name: String, val created: String, val modified: String, val configuration: Configuration)
