/*
 * JUnit base fixture: before each test it closes any open locator, deletes the store directory and
 * its ".lucene" sibling, and initialises a fresh SafeServiceLocator on the empty directory; after
 * each test it closes it and clears the field.
 */
package cz.drabevex.passwords.model;

import cz.drabevex.safe.service.SafeServiceLocator;

import java.io.File;

import org.junit.After;
import org.junit.Before;

public class ModelAccessorTest {
	private static final String TEST_DIR = "D:\\xxx";
	
	protected SafeServiceLocator locator;

	@Before
	public void before() throws Exception {
		if (locator != null) {
			locator.close();
		}
		File db = new File(TEST_DIR);
		deleteDir(db);
		deleteDir(new File(TEST_DIR+".lucene"));

		locator = SafeServiceLocator.getInstance();
		locator.init(TEST_DIR);
	}

	@After
	public void after() throws Exception {
		locator.close();
		locator = null;
	}

	/**
	 * Deletes only the direct children, then the directory itself; results of File.delete are not
	 * checked.
	 */
	public void deleteDir(File db) {
		File[] files = db.listFiles();
		if (files != null) {
			for (File f : db.listFiles()) {
				f.delete();
			}
		}
		db.delete();
	}
}
