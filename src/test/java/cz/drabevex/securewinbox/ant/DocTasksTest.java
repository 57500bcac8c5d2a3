/*
 * Runs the extract and sync targets of the repository's doc-tasks.xml in an embedded Ant project
 * and reads the properties file each one writes. Extract writes out the message keys that no
 * element id in the document defines. Sync writes the messages file back with the inner HTML of
 * the element whose id matches each key, keeping only some attributes and leaving other keys as
 * they were.
 */
package cz.drabevex.securewinbox.ant;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the doc tasks in Ant through the repository's doc-tasks.xml. */
public class DocTasksTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each run builds a new Project, so properties from one target never leak into the next.
	 */
	private Properties run(String target, File messages, File doc, File out) throws Exception {
		Project project = new Project();
		project.init();
		// The user properties carry the messages, document and output paths and are set before the
		// build file is configured.
		project.setUserProperty("messages", messages.getPath());
		project.setUserProperty("doc", doc.getPath());
		project.setUserProperty("target.messages", out.getPath());
		ProjectHelper.configureProject(project, new File("doc-tasks.xml"));
		project.executeTarget(target);
		Properties props = new Properties();
		props.load(Files.newBufferedReader(out.toPath(), StandardCharsets.UTF_8));
		return props;
	}

	@Test
	public void syncTakesElementTextsWithPermittedAttributesAndExtractDropsDefinedKeys() throws Exception {
		File doc = tmp.newFile("doc.html");
		// The div's id is a message key. Its onclick and the b tag's data-x must not survive,
		// while the b tag's class does.
		Files.write(doc.toPath(), ("<html><body><div id=\"menu.open\" onclick=\"x()\">Open <b class=\"c\" data-x=\"1\">file</b></div>"
				+ "<p id=\"nokey\">x</p></body></html>").getBytes(StandardCharsets.UTF_8));
		File messages = tmp.newFile("messages.properties");
		Files.write(messages.toPath(), "menu.open=Old\nmenu.keep=Keep, it\n".getBytes(StandardCharsets.UTF_8));

		Properties extracted = run("extract", messages, doc, tmp.newFile("out.properties"));
		// menu.open is defined by the div, so only menu.keep remains; nokey has no message and
		// adds nothing.
		assertEquals(1, extracted.size());
		assertEquals("Keep, it", extracted.getProperty("menu.keep"));

		// Sync writes over the messages file itself: Old becomes the div's content and menu.keep
		// keeps its value.
		Properties synced = run("sync", messages, doc, messages);
		assertEquals("Open <b class=\"c\">file</b>", synced.getProperty("menu.open"));
		assertEquals("Keep, it", synced.getProperty("menu.keep"));
		assertEquals(2, synced.size());
	}
}
