/*
 * Answers GET with a "tags" list of tag names: every tag when cmd is missing or empty, or, for cmd
 * "filter", only the tags whose name starts with the lowercased, trimmed "term" query parameter.
 * Any other cmd puts no tags at all.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.safe.model.Tag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;

public class SafeTagsResource extends AbstractSafeResource
		{

		@Get
		public Representation tags() throws IOException
				{
				String cmd = stringAttr("cmd");
				
				if(cmd==null || cmd.isEmpty()) {					
					List<Tag> tags = tagService().list();
					putResult("tags", convert(tags));					
					} else if("filter".equals(cmd)) {
						Form form = getRequest().getResourceRef().getQueryAsForm();
						Parameter param = form.getFirst("term");
						String value = null;
						if(param!=null) {
							value = param.getValue();
							// An absent or empty term means no filtering.
							if(value!=null && !value.isEmpty()) {
								value = value.toLowerCase().trim();																
								} else {
								value = null;
								}							
							}
						List<Tag> tags = tagService().list();						
						if(value!=null) {
							Iterator<Tag> it = tags.iterator();
							while(it.hasNext()) {
								Tag t = it.next();
								// The prefix match is case-sensitive against the stored name, so a
								// tag "Mail" is dropped for the term "Ma", which becomes "ma".
								if(!t.getName().startsWith(value)) {									
									it.remove();									
									}								
								}							
							}
						
						putResult("tags", convert(tags));
						}
				
				return jsonRepresentation;
				}
		
		private List<String> convert(List<Tag> tags) {
			
			// The check runs before each add, so indexes 0 through 20 pass and at most 21 names
			// are returned.
			List<String> convertedTags = new ArrayList<String>(tags.size());			
			int i=0;
			for(Tag t : tags) {
				if(i>20) {
					break;
					}
				convertedTags.add(t.getName());
				i++;
				}
		
					
			return convertedTags;
			}
		}
