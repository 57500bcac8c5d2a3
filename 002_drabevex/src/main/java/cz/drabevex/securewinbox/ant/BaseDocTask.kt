/*
 * Ant task base that validates its file parameters and then runs the subclass's work. execute
 * always calls checkParameters before doExecute, so doExecute can rely on every checked file
 * existing and not being a directory. createMessages builds the UTF-8 properties configuration
 * that the subclasses load and save.
 */
package cz.drabevex.securewinbox.ant

import java.io.File
import java.nio.charset.StandardCharsets

import org.apache.commons.configuration.PropertiesConfiguration
import org.apache.tools.ant.BuildException
import org.apache.tools.ant.Task

abstract class BaseDocTask : Task() {

    lateinit var resourceFile: File

    override fun execute() {
        checkParameters()
        doExecute()
    }

    open fun checkParameters() {
        checkFile("resourceFile", resourceFile)
    }

    /**
     * Fails the build at the task's location if the path is missing or is a directory. Any other
     * path passes.
     */
    internal fun checkFile(paramName: String, dir: File) {
        if (!dir.exists()) {
            throw BuildException("$paramName file does not exist", location)
        }
        if (dir.isDirectory) {
            throw BuildException("$paramName is a directory", location)
        }
    }

    abstract fun doExecute()

    /**
     * Delimiter parsing is off, so a value such as 'a,b' stays one string. Saving goes through
     * NonEscapingIOFactory.
     */
    internal fun createMessages(): PropertiesConfiguration {
        val messages = PropertiesConfiguration()
        messages.isDelimiterParsingDisabled = true
        messages.encoding = StandardCharsets.UTF_8.name()
        messages.ioFactory = NonEscapingIOFactory()
        return messages
    }

}
