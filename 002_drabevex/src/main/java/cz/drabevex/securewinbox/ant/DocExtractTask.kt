/*
 * Removes from a properties file every message whose key appears as an element id in an XML
 * document, and writes the remaining messages to a separate target file. doExecute parses the
 * document and loads the resource file through a layout, which keeps its comments and order.
 * ExtractorVisitor then clears the matching keys, and the layout is saved.
 */
package cz.drabevex.securewinbox.ant

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets

import org.apache.commons.configuration.Configuration
import org.apache.commons.configuration.PropertiesConfigurationLayout
import org.neoxml.Element
import org.neoxml.QName
import org.neoxml.Visitor
import org.neoxml.util.XMLHelper

class DocExtractTask : BaseDocTask() {

    lateinit var targetResourceFile: File

    lateinit var docFile: File

    override fun checkParameters() {
        super.checkParameters()
        checkFile("docFile", docFile)
    }

    override fun doExecute() {
        val document = XMLHelper.createDocumentFromFile(docFile.toPath())
        val messages = createMessages()
        val layout = PropertiesConfigurationLayout(messages)
        InputStreamReader(FileInputStream(resourceFile), Charsets.UTF_8).use { layout.load(it) }
        document.accept(ExtractorVisitor(messages))
        // Only targetResourceFile is written, and it is created or overwritten; resourceFile is
        // left as it was.
        OutputStreamWriter(FileOutputStream(targetResourceFile), StandardCharsets.UTF_8).use { layout.save(it) }
    }

    class ExtractorVisitor(val messages: Configuration) : Visitor {

        override fun visit(node: Element): Boolean {
            node.qName = QName.get(node.name)
            return true
        }

        /**
         * Only ids that match KEY_REGEX after trimming are removed. An element without an id
         * yields an empty key, which never matches.
         */
        override fun visitLeave(node: Element): Boolean {
            val key = node.attributeValue("id", "").trim()
            if (key.matches(KEY_REGEX)) {
                messages.clearProperty(key)
            }
            return true
        }

    }

}
