/*
 * Turns boxes and account records into type names, icon numbers and links into the safe-search
 * page, and tests whether a box is open to a given user. Links are joined from Resources
 * constants. recordType classifies a record by its template, and accountUri relies on it to pick
 * between the account and record path.
 */
package cz.drabevex.securewinbox.utils;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.types.RecordType;

public final class SafeUtil {

	/**
	 * @deprecated Use {@link #ACCESS_CODE_HEADER} instead.
	 */
	@Deprecated
	public static final String ACCESS_CODE_HEADER_OLD = "SWB-Access-Code";

	public static final String ACCESS_CODE_HEADER = "SAB-Access-Code";

	public static String boxType(final Box safeBox) {
		
		return safeBox.getType().name();
		
	}
	
	public static int boxIcon(final Box safeBox) {
		
		final boolean privateBox = ValueUtil.isTrue(safeBox.getPrivateBox());
		
		final int icon;
		
		// Icon numbers: SAFEBOX_GROUP gives 4 if private else 3, SAFEBOX gives 2 or 1, ACCOUNT
		// gives 0, and WHITEBOX or any other type gives -1; a box counts as private only when
		// ValueUtil.isTrue accepts getPrivateBox().
		switch (safeBox.getType()) {

			case SAFEBOX_GROUP:
			
				icon = privateBox ? 4 : 3;
				
				break;
				
			case SAFEBOX:
				
				icon = privateBox ? 2 : 1;
				
				break;
				
			case ACCOUNT:
				
				icon = 0;
				
				break;
				
			case WHITEBOX:
			default:
				
				icon = -1;
				
				break;
		}
		
		return icon;
		
	}
	
	public static RecordType recordType(final SafeAccount account) {
		
		final RecordType type;
		
		if (account.getTemplate() != null) {
			
			type = RecordType.fromTemplate(account.getTemplate());
			
		} else {
			
			type = RecordType.ACCOUNT;
			
		}
		
		return type;
		
	}
	
	public static boolean isAccount(final SafeAccount account) {
		
		return isAccount(account.getTemplate());
		
	}
	
	/**
	 * Null counts as an account, as do the two literal names; this works on the raw template text
	 * and never calls RecordType.fromTemplate.
	 */
	public static boolean isAccount(final String type) {

		return type == null || "account-sec".equals(type) || "account".equals(type);
		
	}
	
	public static String safeBoxUri(final Box safeBox) {
		
		final StringBuilder sb = new StringBuilder();
		
		// For a SAFEBOX with id 42 the result is
		// "/static/safe-search.page#$groupbrowse$/group/42", i.e. STATIC_SAFEBOX_PAGE followed by
		// the id.
		sb.append(Resources.STATIC_SAFE_SEARCH_PAGE).append('#'); //prefix
		
		switch (safeBox.getType()) {
			
			case SAFEBOX_GROUP:
				
				sb.append(Resources.SAFE_BROWSE_PARAM).append(Resources.SAFEGROUP_PATH_PREFIX).append(safeBox.getId()); //box
				
				break;
				
			case SAFEBOX:
				
				sb.append(Resources.SAFE_BROWSE_PARAM).append(Resources.SAFEBOX_PATH_PREFIX).append(safeBox.getId()); //box
				
				break;

			case WHITEBOX:

				sb.append(Resources.SAFE_WHITEBOX_PARAM).append(Resources.SAFEBOX_PATH_PREFIX).append(safeBox.getId()); //whitebox

				break;

			// Types without their own link, such as ACCOUNT, get the group list with no id
			// appended.
			default:
				
				sb.append(Resources.SAFE_BROWSE_PARAM).append(Resources.SAFEGROUP_PATH_PREFIX); //group list

				break;
		}
		
		return sb.toString();
		
	}
	
	public static String accountUri(final SafeAccount account) {
		
		final StringBuilder sb = new StringBuilder();
		
		sb.append(Resources.STATIC_PAGES).append(Resources.SAFE_BROWSE_PREFIX); //prefix
		
		// Only records that recordType classifies as ACCOUNT use "/account/"; for id 15 that gives
		// "/static/safe-search.page#$groupbrowse$/account/15", anything else ".../record/15".
		if (recordType(account) == RecordType.ACCOUNT) {
			
			sb.append(Resources.ACCOUNT_PATH_PREFIX).append(account.getId()); //record
			
		} else {
			
			sb.append(Resources.RECORD_PATH_PREFIX).append(account.getId()); //record
			
		}
		
		return sb.toString();
		
	}

	public static boolean isAccessibleBox(final Box box, final User user, final Integer systemUserId) {
		// || short-circuits, so user.getId() is read only when the box is private.
		return ValueUtil.isNotTrue(box.getPrivateBox()) || ValueUtil.isEqual(box.getOwnerUserId(), user.getId()) ||
			ValueUtil.isEqual(box.getOwnerUserId(), systemUserId);
	}

	private SafeUtil() {
		
		throw new AssertionError();
		
	}
	
}
