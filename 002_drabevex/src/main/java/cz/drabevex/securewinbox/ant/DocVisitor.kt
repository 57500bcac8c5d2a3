/*
 * Turns id-marked XML elements into message values. visit rewrites each element's qualified name
 * from its name alone. visitLeave serializes the content of any element whose trimmed id matches
 * KEY_REGEX and stores it in the shared configuration. One byte buffer and one writer are reused
 * for every element.
 */
package cz.drabevex.securewinbox.ant

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets

import org.apache.commons.configuration.Configuration
import org.neoxml.Element
import org.neoxml.QName
import org.neoxml.Visitor
import org.neoxml.io.OutputFormat
import org.neoxml.io.XMLWriter

class DocVisitor(val messages: Configuration) : Visitor {

    /**
     * Compact output with no XML declaration, so a value holds only the element's inner markup and
     * text.
     */
    private val of = OutputFormat.createCompactFormat().also {
        it.encoding = Charsets.UTF_8.name()
        it.isSuppressDeclaration = true
        it.isXHTML = false
    }
    private val buf = ByteArrayOutputStream(1024)
    private val writer = XMLWriter(buf, of)

    override fun visit(node: Element): Boolean {
        node.qName = QName.get(node.name)
        // drop every attribute that is not explicitly permitted
        node.attributes()
                .filter { !PERMITTED_ATTS.contains(it.name) }
                .clear()
        return true
    }

    override fun visitLeave(node: Element): Boolean {
        val key = node.attributeValue("id", "").trim()
        if (key.matches(KEY_REGEX)) {
            // Backslashes become the entity &#92; because the properties writer does not escape
            // them, and tabs are removed. Example: content ' a\b<tab>' becomes 'a&#92;b'.
            val text = nodeText(node)
                    .replace(ESCAPE, "&#92;")
                    .replace("\t", "")
                    .trim()
            messages.setProperty(key, text)
        }
        return true
    }

    fun nodeText(node: Element): String {
        // The buffer is reset so one element's text does not carry into the next. Nested keyed
        // elements are each serialized separately.
        buf.reset()
        node.content().forEach { writer.write(it) }
        buf.flush()
        return buf.toString(StandardCharsets.UTF_8.name())
    }
}
