/*
 * Refreshes a properties file from an XML document. Each element whose id is a message key has its
 * serialized inner content stored under that key, which adds new keys and overwrites existing
 * ones. The file is loaded through a layout, updated by DocVisitor and saved back in place.
 */
package cz.drabevex.securewinbox.ant

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets

import org.apache.commons.configuration.PropertiesConfigurationLayout
import org.neoxml.util.XMLHelper

class DocSyncTask : BaseDocTask() {

    lateinit var docFile: File

    override fun checkParameters() {
        super.checkParameters()
        checkFile("docFile", docFile)
    }

    override fun doExecute() {
        val document = XMLHelper.createDocumentFromFile(docFile.toPath())
        val messages = createMessages()
        val layout = PropertiesConfigurationLayout(messages)
        InputStreamReader(FileInputStream(resourceFile), StandardCharsets.UTF_8).use { layout.load(it) }
        document.accept(DocVisitor(messages))
        // Writes to the same file that was read. The reader above is already closed by use.
        OutputStreamWriter(FileOutputStream(resourceFile), StandardCharsets.UTF_8).use { layout.save(it) }
    }

}
