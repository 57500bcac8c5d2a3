/*
 * Combines two properties files into resourceFile. The source file is loaded first and the
 * resource file second, both into one layout, so the source's entries come first in the saved
 * output, which replaces resourceFile.
 */
package cz.drabevex.securewinbox.ant

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter

import org.apache.commons.configuration.PropertiesConfigurationLayout

class DocMergeTask : BaseDocTask() {

    lateinit var sourceResourceFile: File

    override fun checkParameters() {
        super.checkParameters()
        checkFile("sourceResourceFile", sourceResourceFile)
    }

    override fun doExecute() {
        val messages = createMessages()
        val layout = PropertiesConfigurationLayout(messages)
        InputStreamReader(FileInputStream(sourceResourceFile), Charsets.UTF_8).use { layout.load(it) }
        // Reading must finish, and the reader must close, before the next line opens resourceFile
        // for writing, because FileOutputStream truncates the file.
        InputStreamReader(FileInputStream(resourceFile), Charsets.UTF_8).use { layout.load(it) }
        OutputStreamWriter(FileOutputStream(resourceFile), Charsets.UTF_8).use { layout.save(it) }
    }

}
