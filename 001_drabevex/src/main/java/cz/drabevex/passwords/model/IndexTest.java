/*
 * Exercises the account index through the service locator set up by ModelAccessorTest. It saves a
 * safe box and two accounts that share the tag "praha", searches the index for that word, then
 * clears the second account's tags, saves it again and repeats the search. Both result counts are
 * only printed, with nothing asserted.
 */
package cz.drabevex.passwords.model;

import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.safe.model.Account;
import cz.drabevex.safe.model.SafeBox;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.queryParser.ParseException;
import org.junit.Test;

public class IndexTest extends ModelAccessorTest {

	@Test
	public void testIndexAccounts() throws CorruptIndexException, IOException, ParseException, GeneralSecurityException {
		
		Session.overrideSession("cn=admin,o=org", null);
		
		locator.getUserService().initFirstUser("XXXXXXX");
		
		SafeBox safeBox = new SafeBox("Test", null, 1L, false);
		locator.getSafeBoxService().save(safeBox);
		
		Account account = new Account();
		account.setName("NDS SERVER");
		account.setParentBox(safeBox.getId());
		// ensureTags receives tag names in one comma-separated string and returns a set of Long
		// ids that is added to the account.
		Set<Long> tags = locator.getTagService().ensureTags("server, praha, milan");
		account.getTags().addAll(tags);
		locator.getAccountService().save(account);
		
		account = new Account();
		// The escaped characters give the account a non-ASCII name to store and index.
		account.setName("Kancel\u00e1\u0159");
		account.setParentBox(safeBox.getId());
		tags = locator.getTagService().ensureTags("praha");
		account.getTags().addAll(tags);
		locator.getAccountService().save(account);
		

		// At this point both accounts carry the "praha" tag.
		List<Document> documents = locator.getIndexService().find("praha");
		System.out.println(documents.size());
		
		
		// Saving again with no tags lets the second search show whether the index dropped the tag
		// for this account.
		account.getTags().clear();
		locator.getAccountService().save(account);
		
		documents = locator.getIndexService().find("praha");
		System.out.println(documents.size());

	}
}
