/*
 * Constants shared by the visitors and the properties writer: which attributes are allowed, which
 * ids count as message keys, and which characters get a backslash.
 */
@file:JvmName("BaseDocTaskKt")

package cz.drabevex.securewinbox.ant

val PERMITTED_ATTS = setOf("id", "style", "class", "target", "href", "value")

/**
 * Two or three dot-joined parts, each a letter followed by letters or digits. 'menu.file' and
 * 'menu.file.open' match; 'menu' and 'a.b.c.d' do not.
 */
val KEY_REGEX = "[a-zA-Z][a-zA-Z0-9]*[.][a-zA-Z][a-zA-Z0-9]*([.][a-zA-Z][a-zA-Z0-9]*)?".toRegex()

internal val SEPARATORS = charArrayOf('=', ':')

internal val WHITE_SPACE = charArrayOf(' ', '\t')

internal val ESCAPED_CHARS = charArrayOf('\t', '\n')

internal const val ESCAPE = "\\"
