package cz.drabevex.securewinbox.ant

import java.io.File
import java.nio.charset.StandardCharsets

import org.apache.commons.configuration.PropertiesConfiguration
import org.apache.tools.ant.BuildException
import org.apache.tools.ant.Task

/**
 * Base for doc tasks.
 * @see DocMergeTask
 * @see DocExtractTask
 * @see DocSyncTask
 */
abstract class BaseDocTask : Task() {

    /**
     * Ant sets this from the task attribute; checkParameters reads it first, so an unset attribute
     * fails before any file I/O.
     */
    lateinit var resourceFile: File

    override fun execute() {
        // Parameters are validated before doExecute touches any file.
        checkParameters()
        doExecute()
    }

    /** Check the task input parameters. */
    open fun checkParameters() {
        checkFile("resourceFile", resourceFile)
    }

    /** Check that given file exists and is a file. */
    internal fun checkFile(paramName: String, dir: File) {
        if (!dir.exists()) throw BuildException("$paramName file does not exist", location)
        if (dir.isDirectory) throw BuildException("$paramName is a directory", location)
    }

    /** Create properties configuration well-configured for this task. */
    internal fun createMessages() = PropertiesConfiguration().apply {
        // Keeps commas and other delimiters inside values instead of splitting them into lists.
        isDelimiterParsingDisabled = true
        encoding = StandardCharsets.UTF_8.name()
        // Saving goes through NonEscapingPropertiesWriter, which escapes only the listed
        // characters.
        ioFactory = NonEscapingIOFactory()
    }

    /** Internal task action. */
    abstract fun doExecute()
}
