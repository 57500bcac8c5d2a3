package cz.drabevex.securewinbox.ant

import java.io.File
import java.io.FileInputStream
import java.nio.charset.StandardCharsets

import org.apache.commons.configuration.Configuration
import org.apache.commons.configuration.PropertiesConfigurationLayout
import org.neoxml.QName
import org.neoxml.Visitor
import org.neoxml.util.XMLHelper

/**
 * Removes messages found in given documentation from the resource file and
 * saves the remaining messages to `targetResourceFile`. Messages are matched by
 * `id` attributes of a permitted form, see [KEY_REGEX].
 * @see DocExtractTask
 * @see DocMergeTask
 * @see DocSyncTask
 */
class DocExtractTask : BaseDocTask() {

    /**
     * Removes every message whose key equals a matching element id.
     */
    class ExtractorVisitor(val messages: Configuration) : Visitor {

        override fun visit(node: org.neoxml.Element): Boolean {
            node.qName = QName.get(node.name) //strip namespace
            return true
        }

        override fun visitLeave(node: org.neoxml.Element): Boolean {
            // A missing id yields an empty string, which never matches KEY_REGEX.
            val id = node.attributeValue("id", "").trim()
            if (id.matches(KEY_REGEX)) {
                messages.clearProperty(id)
            }
            return true
        }
    }

    /**
     * Not checked by checkParameters; it is only opened for writing at the end.
     */
    lateinit var targetResourceFile: File
    lateinit var docFile: File

    override fun checkParameters() {
        super.checkParameters()
        checkFile("docFile", docFile)
    }

    override fun doExecute() {
        val dom = XMLHelper.createDocumentFromFile(docFile.toPath())
        val messages = createMessages()
        val reader = PropertiesConfigurationLayout(messages)
        // resourceFile is only read; the result goes to targetResourceFile.
        FileInputStream(resourceFile).reader(StandardCharsets.UTF_8).use { reader.load(it) }
        dom.accept(ExtractorVisitor(messages))
        // Messages whose ids were found in docFile are missing from the saved file.
        targetResourceFile.outputStream().writer(StandardCharsets.UTF_8).use { reader.save(it) }
    }
}
