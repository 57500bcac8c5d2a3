/*
 * Writes each property as key, separator and value followed by a line end, using its own escaping
 * in place of the library's. Keys get a backslash before '=', ':', space or tab. Values get one
 * before tab, newline and the list delimiter. Backslashes already in a value are written
 * unchanged.
 */
package cz.drabevex.securewinbox.ant

import java.io.Writer

import org.apache.commons.configuration.PropertiesConfiguration.PropertiesWriter
import org.apache.commons.lang.ArrayUtils
import org.apache.commons.lang.StringUtils

// Writes values without unicode escaping; only tabs, newlines and the delimiter are escaped
class NonEscapingPropertiesWriter(
        out: Writer,
        val delimiter: Char
) : PropertiesWriter(out, delimiter) {

    override fun writeProperty(key: String, value: Any, forceSingleLine: Boolean) {
        write(escapeKey(key))
        write(fetchSeparator(key, value))
        write(escapeValue(value))
        writeln(null)
    }

    /**
     * Example: the key 'a b' is written as 'a\ b', and 'x=y' is written as 'x\=y'.
     */
    private fun escapeKey(key: String) = buildString {
        key.forEach {
            if ((ArrayUtils.contains(SEPARATORS, it)) || (ArrayUtils.contains(WHITE_SPACE, it))) {
                append('\\')
            }
            append(it)
        }
    }

    /**
     * Example with delimiter ',': 'a,b' becomes 'a\,b'. A NUL delimiter skips this step.
     */
    private fun escapeValue(value: Any) = value.toString()
            .escape()
            .let { if (delimiter != 0.toChar()) StringUtils.replace(it, delimiter.toString(), ESCAPE + delimiter) else it }

    /**
     * The escaped character itself is kept, so a newline is written as a backslash followed by the
     * line break, which a properties reader treats as a line continuation.
     */
    private fun String.escape(): String {
        return buildString {
            this@escape.forEach {
                if ((ArrayUtils.contains(ESCAPED_CHARS, it))) {
                    append('\\')
                }
                append(it)
            }
        }
    }

}
