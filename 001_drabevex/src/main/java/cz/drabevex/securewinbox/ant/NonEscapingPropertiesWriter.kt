/*
 * Writes each property on a single line as escaped key, separator and escaped value;
 * NonEscapingIOFactory supplies it to every configuration that createMessages builds. Only the
 * characters in SEPARATORS, WHITE_SPACE and ESCAPED_CHARS and the delimiter get a backslash, so
 * other markup in values is written as is.
 */
package cz.drabevex.securewinbox.ant

import java.io.Writer

import org.apache.commons.configuration.PropertiesConfiguration
import org.apache.commons.lang.ArrayUtils
import org.apache.commons.lang.StringUtils

class NonEscapingPropertiesWriter(out: Writer, val delimiter: Char) : PropertiesConfiguration.PropertiesWriter(out, delimiter) {

    /**
     * Writes the property on a single line, `forceSingleLine` is ignored.
     */
    override fun writeProperty(key: String, value: Any, forceSingleLine: Boolean) {
        write(escapeKey(key))
        write(fetchSeparator(key, value))
        write(escapeValue(value))
        writeln(null)
    }

    /**
     * Escapes the key of a property.
     */
    private fun escapeKey(key: String): String {
        val newkey = StringBuilder()

        var i = 0
        while (i < key.length) {
            val c = key[i]

            // A backslash goes before each '=', ':', space or tab, so the key `a b=c` is written
            // as `a\ b\=c`.
            if (ArrayUtils.contains(SEPARATORS, c) || ArrayUtils.contains(WHITE_SPACE, c)) {
                // escape the separator
                newkey.append('\\')
            }

            newkey.append(c)

            i++
        }

        return newkey.toString()
    }

    /**
     * Escapes the value of a property.
     */
    private fun escapeValue(value: Any): String {
        val strValue = value.toString()
        val newValue = StringBuilder()

        var i = 0
        while (i < strValue.length) {
            val c = strValue[i]

            // The backslash goes before the literal tab or newline character itself, so a value
            // holding a newline continues on the next line.
            if (ArrayUtils.contains(ESCAPED_CHARS, c)) {
                newValue.append('\\')
            }

            newValue.append(c)

            i++
        }

        var ret = newValue.toString()

        // A zero delimiter means none is escaped; with ',' the value `a,b` becomes `a\,b`.
        if (delimiter.toInt() != 0) {
            ret = StringUtils.replace(ret, delimiter.toString(), ESCAPE + delimiter)
        }

        return ret
    }
}
