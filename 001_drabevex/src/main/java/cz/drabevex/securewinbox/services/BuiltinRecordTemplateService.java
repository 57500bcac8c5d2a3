/*
 * Maps short template keys to new, empty record objects of the built-in record types, and
 * publishes those keys as a fixed list of template descriptors. Callers pick a key from
 * getTemplateList and pass it to getTemplate, so each listed key has a matching switch case.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.beans.RecordTemplateInfo;
import cz.drabevex.securewinbox.ex.AppRuntimeException;
import cz.drabevex.securewinbox.forms.AccountRecord;
import cz.drabevex.securewinbox.forms.BaseRecord;
import cz.drabevex.securewinbox.forms.CertificateRecord;
import cz.drabevex.securewinbox.forms.CreditCardRecord;
import cz.drabevex.securewinbox.forms.FileRecord;
import cz.drabevex.securewinbox.forms.SecAccountRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates templates for all built-in record types.
 */
public class BuiltinRecordTemplateService implements RecordTemplateService {
	
	/**
	 * Filled once in the static block; the same list instance is handed to every caller of
	 * getTemplateList.
	 */
	private static final List<RecordTemplateInfo> TEMPLATES = new ArrayList<>(5);
	
	static {
		TEMPLATES.add(new RecordTemplateInfo("account", "account"));
		TEMPLATES.add(new RecordTemplateInfo("account-sec", "account2"));
		TEMPLATES.add(new RecordTemplateInfo("file", "file"));
		TEMPLATES.add(new RecordTemplateInfo("cert", "certificate"));
		TEMPLATES.add(new RecordTemplateInfo("ccard", "credit-card"));
	}
	
	@Override
	public BaseRecord getTemplate(String templateKey) {
		
		BaseRecord ret;
		// A key that ValueUtil.isNotBlank rejects falls back to "account", so a missing key yields
		// an AccountRecord rather than an error.
		String type = ValueUtil.isNotBlank(templateKey) ? templateKey : "account";
		
		// Each call builds a new record; any key outside the five cases, such as "certificate",
		// raises AppRuntimeException.
		switch (type) {
		case "cert":
			ret = new CertificateRecord();
			break;
		case "ccard":
			ret = new CreditCardRecord();
			break;
		case "account":
			ret = new AccountRecord();
			break;
		case "account-sec":
			ret = new SecAccountRecord();
			break;
		case "file":
			ret = new FileRecord();
			break;
		default:
			throw new AppRuntimeException("Unsupported record type '" + type + "'!");
		}
		
		return ret;
	}

	@Override
	public List<RecordTemplateInfo> getTemplateList() {
		return TEMPLATES;
	}

}
