/*
 * Returns the record template list from the same template service that BoxRecordResource uses to
 * build its forms, serialized as JSON on a GET request.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.securewinbox.beans.RecordTemplateInfo;
import cz.drabevex.securewinbox.server.resources.APIResourceBase;
import cz.drabevex.securewinbox.services.RecordTemplateService;

import java.util.List;

import javax.annotation.Resource;

import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class BoxRecordTemplatesResource extends APIResourceBase {

	@Resource
	private RecordTemplateService recordTemplateService;

	@Get("json")
	public List<RecordTemplateInfo> getTemplateList() {
		return recordTemplateService.getTemplateList();
	}
}
