@file:JvmName("BaseDocTaskKt")

package cz.drabevex.securewinbox.ant

import kotlin.text.Regex

/** Permitted attributes in a document file */
val PERMITTED_ATTS = setOf("id", "style", "class", "target", "href", "value")

/** Message identification regex. */
val KEY_REGEX = Regex("[a-zA-Z][a-zA-Z0-9]*[.][a-zA-Z][a-zA-Z0-9]*([.][a-zA-Z][a-zA-Z0-9]*)?")

// Characters escaped by NonEscapingPropertiesWriter

internal val SEPARATORS = charArrayOf('=', ':')
/**
 * Along with SEPARATORS, these key characters get a backslash prefix.
 */
internal val WHITE_SPACE = charArrayOf(' ', '\t')
/**
 * These value characters get a backslash prefix.
 */
internal val ESCAPED_CHARS = charArrayOf('\t', '\n')
internal const val ESCAPE = "\\"
