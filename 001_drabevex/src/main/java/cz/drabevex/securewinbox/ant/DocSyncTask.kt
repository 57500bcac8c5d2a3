/*
 * Parses docFile, loads resourceFile into a properties configuration, and lets DocVisitor set
 * every element whose id matches KEY_REGEX to its serialized content. The updated messages are
 * then written back over resourceFile in UTF-8, keeping the layout read at load time.
 */
package cz.drabevex.securewinbox.ant

import java.io.File
import java.nio.charset.StandardCharsets

import org.apache.commons.configuration.PropertiesConfigurationLayout
import org.neoxml.util.XMLHelper

/**
 * Synchronizes translation file with documentation.
 * @see DocExtractTask
 * @see DocMergeTask
 * @see DocSyncTask
 */
class DocSyncTask : BaseDocTask() {

    lateinit var docFile: File

    override fun checkParameters() {
        super.checkParameters()
        checkFile("docFile", docFile)
    }

    override fun doExecute() {
        val dom = XMLHelper.createDocumentFromFile(docFile.toPath())
        val messages = createMessages()
        val reader = PropertiesConfigurationLayout(messages)
        resourceFile.inputStream().reader(StandardCharsets.UTF_8).use { reader.load(it) }
        dom.accept(DocVisitor(messages))
        // Writing starts only after the load has finished, because opening the output stream
        // empties resourceFile.
        resourceFile.outputStream().writer(StandardCharsets.UTF_8).use { reader.save(it) }
    }
}
