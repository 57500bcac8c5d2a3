package cz.drabevex.securewinbox.ant

import java.io.Writer

import org.apache.commons.configuration.PropertiesConfiguration

/**
 * Makes PropertiesConfiguration save through NonEscapingPropertiesWriter.
 */
class NonEscapingIOFactory : PropertiesConfiguration.DefaultIOFactory() {
    /** Returns a `PropertiesWriter` instance for writing to the given writer. */
    override fun createPropertiesWriter(out: Writer, delimiter: Char) =
        NonEscapingPropertiesWriter(out, delimiter)
}
