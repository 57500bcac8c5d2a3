/*
 * Serves a GET search over safe boxes and accounts: the search attribute is URL-decoded, made into
 * a prefix query unless it already uses query syntax, and passed to the index service. convert
 * then keeps only the groups and accounts the current user may read and turns each into a
 * SearchResult with an icon code, owner and parent name. Every path puts a "result" list, which is
 * empty when there is no term, no data or any failure, and returns the shared JSON representation.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.safe.model.Account;
import cz.drabevex.safe.model.SafeBox;
import cz.drabevex.safe.model.User;

import java.io.IOException;
import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.queryParser.ParseException;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;

public class SafeSearchResource extends AbstractSafeResource
		{
		
		@Get
		public Representation search() throws CorruptIndexException, IOException, ParseException
				{  
				
				// A missing attribute goes straight to an empty result.
				String searchString = stringAttr("search");
				if(searchString!=null) {
					
					searchString = URLDecoder.decode(searchString,"utf-8");
					// A leading asterisk is dropped, and because asterix then stays 0, no trailing
					// one is added, so "*abc" becomes "abc". Plain text with no wildcard, field,
					// phrase, fuzzy, range or boolean syntax gets a trailing asterisk, so "mail"
					// becomes the prefix query "mail*", while "a or b" is left as typed.
					int asterix = searchString.indexOf("*");					
					if(asterix==0) {
						searchString=searchString.substring(1);						
					}
					String lower = searchString.toLowerCase();
					if(asterix==-1 
							&& !searchString.contains(":") 
							&& !searchString.contains("\"") 
							&& !searchString.contains("?") 
							&& !searchString.contains("~") 
							&& !searchString.contains("[") 
							&& !searchString.contains("]") 
							&& !searchString.contains("{") 
							&& !searchString.contains("}") 
							&& !lower.contains(" or ") 
							&& !lower.contains(" and ")) 
						{
						searchString=searchString+"*";														
						}					
					
					// An empty term, such as a lone "*", or having no boxes and no accounts at
					// all, returns an empty list without querying the index.
					if(searchString.isEmpty() || (!safeBoxService().exists() && !accountService().exists())) {					
						putResult("result", Collections.emptyList());					
						} else {						
						// Any failure while querying or converting, including a term the query
						// parser rejects, yields an empty list instead of an error.
						try {							
							putResult("result", convert(indexService().find(searchString)));							
							} catch(Exception e) {
							putResult("result", Collections.emptyList());
							}					
						}					
					} else {
					putResult("result", Collections.emptyList());					
					}
				
				return jsonRepresentation;
				}
		
		/**
		 * Keeps "group" documents whose box the user can read and "account" documents whose parent
		 * box the user can read, and drops every other type. Stored ids carry a two-character
		 * prefix that is cut off before parsing.
		 */
		private List<SearchResult> convert(List<Document> documents) {
			List<SearchResult> result = new ArrayList<SearchResult>(documents.size());
			User current = currentUser();
			for(Document document : documents) {
				String strId = document.get("id");
				long id = Long.parseLong(strId.substring(2));
				String type = document.get("type");
				boolean group = "group".equals(type);
				String parent = "";
				Account acc = null;
				if("account".equals(type)) {
					acc = accountService().get(id);					
				}
/*
Searching algorithm requirements:
(For account, visible account is a account that is placed in visible group.)
-Read permission:
	-Can see visible accounts and visible sub-groups.		
*/				
				
				if((group && aclService().safeBoxAcl(current.getId(), id).canRead()) || (acc != null && aclService().safeBoxAcl(current.getId(), acc.getParentBox()).canRead()) ) {					
					// Icon codes: an account stays 0. A box is 1, or 2 if private, plus 2 when its
					// type is GROUP, so a private GROUP box gets 4 and is reported as type
					// "groups".
					int icon = 0;
					String name = document.get("name");	
					String owner;
					if(group) {
						SafeBox box = safeBoxService().get(id);
						icon=box.isPrivateGroup()?2:1;
						if(box.getSafeBoxType()==SafeBox.SafeBoxType.GROUP) {
							icon=icon+2;
							type = "groups";							
							} else if(box.getParentId()!=Long.MAX_VALUE && box.getParentId()!= 0) {
								parent = safeBoxService().get(box.getParentId()).getName();							
								}									
						owner = getOwner(current, box);						
						} else {							
						SafeBox box = safeBoxService().get(acc.getParentBox());
						parent = box.getName();
						owner = getOwner(current,box);
						}
					result.add(new SearchResult(name, owner,  type, id, icon, parent));
					}					
				}
			return result;
			}
		
		/**
		 * Empty for shared boxes and for the user's own private boxes; otherwise it is the
		 * username parsed from the owner's LDAP DN.
		 */
		protected String getOwner(User current, SafeBox g) {			
			String owner = "";
			if(g.isPrivateGroup() && g.getOwnerId()!=current.getId()) {
				owner = LDAP.parseUsernameFromDN(userService().get(g.getOwnerId()).getDn());				
			}			
			return owner;
		}	
		
		
		/**
		 * Serializable row returned to the client; its getters expose the fields for JSON output.
		 */
		public static class SearchResult implements Serializable
		{
			private static final long serialVersionUID = 1L;		
			private int icon;
			private String name;
			private String owner;
			private String type;
			private long id;
			private String parent;
			
			public SearchResult(String name, String owner, String type, long id, int icon, String parent)
					{
					this.name = name;
					this.owner = owner;
					this.type = type;
					this.id = id;
					this.icon = icon;
					this.parent = parent;
					}
			
			public String getName()
				{
				return name;
				}
			
			public void setName(String name)
				{
				this.name = name;
				}

			public String getType()
				{
				return type;
				}
						
			public String getOwner()
				{
				return owner;
				}
			
			public void setType(String type)
				{
				this.type = type;
				}
			
			public long getId()
				{
				return id;
				}
			
			public void setId(long id)
				{
				this.id = id;
				}
			
			public int getIcon()
				{
				return icon;
				}
			
			public void setIcon(int icon)
				{
				this.icon = icon;
				}
			
			public void setOwner(String owner)
				{
				this.owner = owner;
				}
			
			public void setParent(String parent)
				{
				this.parent = parent;
				}
			
			public String getParent()
				{
				return parent;
				}			
			}
		
		}
