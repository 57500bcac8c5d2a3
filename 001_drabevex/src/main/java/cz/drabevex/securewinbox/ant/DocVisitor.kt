package cz.drabevex.securewinbox.ant

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets

import org.apache.commons.configuration.Configuration
import org.neoxml.Element
import org.neoxml.QName
import org.neoxml.Visitor
import org.neoxml.io.OutputFormat
import org.neoxml.io.XMLWriter

/**
 * Neo-dom visitor which uses keys with permitted form as a key to properties
 * file and corresponding element subtree as a value.
 */
class DocVisitor(val messages: Configuration) : Visitor {

    //Compact writer without `xml` declaration.
    private val of = OutputFormat.createCompactFormat().apply {
        encoding = StandardCharsets.UTF_8.name()
        isSuppressDeclaration = true
        isXHTML = false
    }

    /**
     * One buffer is shared by all nodeText calls, so each result must be taken before the next
     * call.
     */
    private val buf = ByteArrayOutputStream(1024)
    private val writer = XMLWriter(buf, of)

    override fun visit(node: Element): Boolean {
        node.qName = QName.get(node.name) //strip namespace
        //filter & keep currently permitted atributes
        node.attributes().filter { it.name !in PERMITTED_ATTS }.clear()

        return true
    }

    /**
     * This runs after the children are visited, so their namespaces are already stripped. A nested
     * keyed element is stored on its own and also inside its parent's value.
     */
    override fun visitLeave(node: Element): Boolean {
        val id = node.attributeValue("id", "").trim()
        if (id.matches(KEY_REGEX)) {
            //escape backslashes and drop tabs
            val value = nodeText(node).replace("\\", "&#92;").replace("\t", "").trim()
            // For example, `a\b` plus a tab is stored as `a&#92;b`, so backslashes in the markup
            // never reach the properties file.
            messages.setProperty(id, value)
        }
        return true
    }

    /** Stringify node contents. */
    fun nodeText(node: Element): String {
        // Discards the previous node's text.
        buf.reset()
        node.content().forEach { writer.write(it) }
        buf.flush()
        return buf.toString(StandardCharsets.UTF_8.name())
    }
}
