/*
 * Makes a configuration that uses this factory save through NonEscapingPropertiesWriter.
 */
package cz.drabevex.securewinbox.ant

import java.io.Writer

import org.apache.commons.configuration.PropertiesConfiguration.DefaultIOFactory

class NonEscapingIOFactory : DefaultIOFactory() {

    override fun createPropertiesWriter(out: Writer, delimiter: Char) =
            NonEscapingPropertiesWriter(out, delimiter)

}
