/*
 * Looks up a record template by name as a BaseRecord and lists information on available templates.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.securewinbox.beans.RecordTemplateInfo;
import cz.drabevex.securewinbox.forms.BaseRecord;

import java.util.List;

public interface RecordTemplateService
{

	BaseRecord getTemplate( String name );

	List<RecordTemplateInfo> getTemplateList();
}
