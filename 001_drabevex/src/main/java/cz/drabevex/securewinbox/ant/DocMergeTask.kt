/*
 * Loads sourceResourceFile and then resourceFile as UTF-8 into one properties configuration
 * through a single layout, and writes the combined messages back over resourceFile.
 * BaseDocTask.execute runs checkParameters first, so both files are known to exist before anything
 * is read.
 */
package cz.drabevex.securewinbox.ant

import java.io.File
import java.nio.charset.StandardCharsets

import org.apache.commons.configuration.PropertiesConfigurationLayout

/**
 * Merges `sourceResourceFile` into `resourceFile`.
 * @see DocExtractTask
 * @see DocMergeTask
 * @see DocSyncTask
 */
class DocMergeTask : BaseDocTask() {

    lateinit var sourceResourceFile: File

    override fun checkParameters() {
        super.checkParameters()
        checkFile("sourceResourceFile", sourceResourceFile)
    }

    override fun doExecute() {
        val messages = createMessages()
        val reader = PropertiesConfigurationLayout(messages)
        sourceResourceFile.inputStream().reader(StandardCharsets.UTF_8).use { reader.load(it) }
        resourceFile.inputStream().reader(StandardCharsets.UTF_8).use { reader.load(it) }
        // Opening the output stream empties resourceFile, so this must come after both loads have
        // read it.
        resourceFile.outputStream().writer(StandardCharsets.UTF_8).use { reader.save(it) }
    }
}
