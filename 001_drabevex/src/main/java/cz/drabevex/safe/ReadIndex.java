/*
 * Opens the store at a fixed path and walks every index document, keeping the ids seen so far in a
 * TreeSet.
 */
package cz.drabevex.safe;

import cz.drabevex.safe.service.SafeServiceLocator;

import java.util.Set;
import java.util.TreeSet;

import org.apache.lucene.document.Document;

public class ReadIndex {

	
	/**
	 * Prints index documents whose id occurs more than once.
	 */
	public static void main(String ... args) throws Exception {
		SafeServiceLocator locator = SafeServiceLocator.getInstance();
		
		locator.init("D:\\workspaces\\sandbox\\ostre-swb\\passwords");
		
		Set<String> ids = new TreeSet<String>();
		for (Document document : locator.getIndexService().listIndex()) {
			String id = document.get("id");
			// add returns false for an id already present, so the first occurrence is never
			// printed, only the second and later ones.
			if (!ids.add(id)) {
				System.out.println(id + " " + document.get("name"));
			}
		}

	}

}
