/*
 * Runs a full-text search for the current user. The search attribute is turned into an index
 * query, IndexService returns the matching documents, and each hit becomes a record row or a box
 * row. A hit is kept only when the box in question (the record's box, or the box itself) is
 * readable by the current user and is not a whitebox owned by someone else. Rows carry the box's
 * domain and, for another user's private box, the owner's reduced name.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.beans.SafeSearchResult;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.services.IndexService;
import cz.drabevex.securewinbox.utils.ResourceUtil;
import cz.drabevex.securewinbox.utils.UserUtil.FullNameVariant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.ParseException;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * REST resource for searching in safe records, safe-boxes and safe-box groups
 */
@Component
@Scope("prototype")
public class SafeSearchResource extends AbstractSafeResource
	{
	private static final Logger log = LoggerFactory.getLogger(SafeSearchResource.class);

	@Resource
	private IndexService indexService;

	@Get
	public Representation search() throws IOException
		{
		String query = ResourceUtil.stringAttr(getRequest(), "search", null);
		putResult("result", searchResults(query));
		userPropertiesService.saveLastPage(getRequest(), "safe-search.page");
		return jsonResult();
		}

	/**
	 * A leading '*' is stripped, so '*bank' becomes 'bank'. A query with no '*', no query syntax
	 * characters and no spaced 'and'/'or' becomes a prefix search, so 'bank' becomes 'bank*'.
	 * Anything else, such as 'a:b' or 'x and y', passes unchanged. A lone '*' leaves an empty
	 * string, and no search runs.
	 */
	private List<SafeSearchResult> searchResults(String query) throws IOException
		{
		if (ValueUtil.isNotEmpty(query))
			{
			String searchString;
			int asterix = query.indexOf('*');
			if (asterix == 0)
				{
				searchString = query.substring(1);
				}
			else if (asterix == -1)
				{
				String lowerQuery = query.toLowerCase();
				if (!lowerQuery.matches(".*([\\:\"?~\\[\\]\\{\\}]+|\\s(and|or)\\s).*"))
					{
					searchString = query + "*"; //search with asterix
					}
				else
					{
					searchString = query;
					}
				}
			else
				{
				searchString = query;
				}

			if (!searchString.isEmpty())
				{
				try
					{
					return convert(indexService.find(searchString));
					}
				catch (ParseException e)
					{
					log.debug("search query parse error", e);
					}
				}
			}
		return Collections.emptyList();
		}

	protected List<SafeSearchResult> convert(List<Document> documents)
		{
		List<SafeSearchResult> results = new ArrayList<>(documents.size());
		for (Document document : documents)
			{
			String type = document.get("type");
			// Documents whose type is not one of the four handled values add no row.
			switch (type)
				{
				case "record":
				case "account":
					createAccountResult(results, document);
					break;
				case "safebox":
				case "group":
					createSafeBoxResult(results, document);
					break;
				}
			}

		return results;
		}

	private void createAccountResult(List<SafeSearchResult> results, Document document)
		{
		User currentUser = currentUser();
		Integer id = getId(document);
		SafeAccount acc = accountService.get(id);
		if (acc != null)
			{
			Box box = boxService.get(acc.getParentId());
			if (box != null && //
					permissionService.getPerms(currentUser, box).canRead() && //
					isNotForeignWhiteBox(currentUser, box))
				{
				String domain = getBoxDomain(currentUser, box);
				String owner = getBoxOwner(currentUser, box);
				// The template is read from the index document, but only when the stored account
				// has a non-blank template.
				String template = ValueUtil.isNotBlank(acc.getTemplate()) ? document.get("template") : null;
				results.add(new SafeSearchResult(acc, domain, owner, template, box));
				}
			}
		}

	private void createSafeBoxResult(List<SafeSearchResult> results, Document document)
		{
		User currentUser = currentUser();
		Integer id = getId(document);
		Box box = boxService.get(id);
		if ((box != null) && //
				permissionService.getPerms(currentUser, box).canRead() && //
				isNotForeignWhiteBox(currentUser, box))
			{
			Box parent;
			// A box directly under the root, or with no parent, gets no parent row.
			if ((box.getParentId() == null) || ValueUtil.isEqual(box.getParentId(), boxService.getRootBoxId()))
				{
				parent = null;
				}
			else
				{
				parent = boxService.get(box.getParentId());
				}
			String domain = getBoxDomain(currentUser, box);
			String owner = getBoxOwner(currentUser, box);
			results.add(new SafeSearchResult(box, domain, owner, parent));
			}
		}

	private Integer getId(Document document)
		{
		String strId = document.get("id");
		// The stored id carries a two-character prefix; for example, 'xx42' parses as 42.
		return Integer.valueOf(strId.substring(2));
		}

	private boolean isNotForeignWhiteBox(User user, Box box)
		{
		// Any box that is not a whitebox passes; a whitebox passes only for its owner.
		return (box.getType() != BoxType.WHITEBOX) || ValueUtil.isEqual(box.getOwnerUserId(), user.getId());
		}

	private String getBoxOwner(User currentUser, Box box)
		{
		String owner;
		// A name is produced only for a private box owned by another user whose account still
		// loads; every other case gives an empty string.
		if (ValueUtil.isTrue(box.getPrivateBox()) && ValueUtil.isNotEqual(box.getOwnerUserId(), currentUser.getId()))
			{
			User ownerUser = boxService.getOwner(box);
			if (ownerUser != null)
				{
				owner = userService.makeFullName(box.getOwnerUserId(), FullNameVariant.REDUCED);
				}
			else
				{
				owner = "";
				}
			}
		else
			{
			owner = "";
			}
		return owner;
		}
	}
