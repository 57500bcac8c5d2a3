/*
 * Holds one row of a password compliance report for either a stored account or a box, together
 * with the character statistics, error flags and metadata that compliance checks fill in. The row
 * is built with its tree position and compliance assignments. updateCharacterCounts and
 * updateMSCharacterCounts then classify the password characters. checkPasswordCompliance hands the
 * row to each assignment's check, which can set the error flags through the setters. isErr and
 * getErrCount then combine those flags, and basicComplexity and msComplexity decide whether the
 * character-class results count at all.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Tag;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Compliance report result
 */

public class ComplianceReportResult extends AbstractAccessReportResult {

	private static final long serialVersionUID = 1L;

	private int lower;
	private int upper;
	private int spec;
	private int digit;
	private int len;
	
	/**
	 * MS level lowercase characters (Latin, Greek, Cyrillic)
	 */
	private int msLower;
	
	/**
	 * MS level uppercase characters (Latin, Greek, Cyrillic)
	 */
	private int msUpper;
	
	/**
	 * MS level characters spec [...]
	 */
	private int msSpec;
	
	/**
	 * MS level characters digit [0-9]
	 */
	private int msDigit;
	
	/**
	 * MS level characters other 
	 */
	private int msOther;

	private boolean lowerErr;
	private boolean upperErr;
	private boolean specErr;
	private boolean digitErr;
	private boolean lenErr;
	private boolean entropyErr;

	/**
	 * 1.0 means OK, >1.0 means nonunique password (more than one account)
	 */
	private Double duplicity;
	
	private Integer duplicityId;

	private Double entropy;
	
	private Date lastChange;
	
	private int changeDays;
	
	private String username;
	
	private String password;
	
	boolean lastChangeErr;
	
	private final int order;
	
	private final int level;

	private final Integer parentId;
	
	private boolean hasPassword = false;

	private Collection<ComplianceAssignment> assignments = Collections.emptyList();

	private final List<Tag> tags;

	/**
	 * Membership is looked up in the static set built from MS_SPECIAL_CHARS, so only those listed
	 * ASCII punctuation marks qualify; a space or a non-ASCII symbol does not.
	 */
	boolean isMSSpecial(char ch) {
		return MS_SPECIAL_CHARSET.contains(ch);
	}

	boolean isAlphabetic(char ch) {
		return Character.isAlphabetic(ch);
	}

	/**
	 * Case alone is not enough: an uppercase letter from a block outside Latin, Greek and Cyrillic
	 * fails this test and is counted as msOther by updateMSCharacterCounts.
	 */
	boolean isMSUppercase(char ch) {
		return Character.isUpperCase(ch) &&	isLatinGreekOrCyrilic(ch);
	}

	boolean isMSLowercase(char ch) {
		return Character.isLowerCase(ch) &&	isLatinGreekOrCyrilic(ch);
	}

	boolean isDecimalDigit(char ch) {
		return ch >= '0' && ch <= '9';
	}

	/**
	 * Only the two basic Latin-range blocks, Latin Extended-A and -B, Greek and Cyrillic are
	 * accepted; other blocks, including Latin Extended Additional, return false.
	 */
	boolean isLatinGreekOrCyrilic(char ch) {

		Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(ch);
		
		return 
				Character.UnicodeBlock.BASIC_LATIN.equals(unicodeBlock) ||
				Character.UnicodeBlock.LATIN_1_SUPPLEMENT.equals(unicodeBlock) ||
				Character.UnicodeBlock.LATIN_EXTENDED_A.equals(unicodeBlock)  || 
				Character.UnicodeBlock.LATIN_EXTENDED_B.equals(unicodeBlock) ||	
				Character.UnicodeBlock.GREEK.equals(unicodeBlock) || 
				Character.UnicodeBlock.CYRILLIC.equals(unicodeBlock)
				;
	}

	/**
	 * MS special characters
	 */
	private static final char[] MS_SPECIAL_CHARS = {
			'\'', '-', '!', '"', '#', '$', '%', '&', '(', ')', '*', ',', '.', '/',
			':', ';', '?', '@', '[', ']', '^', '_', '`', '{', '|', '}', '~', '+',
			'<', '=', '>'
	};
	
	private static final Set<Character> MS_SPECIAL_CHARSET;
	
	static {
		MS_SPECIAL_CHARSET = new HashSet<Character>();
		for (char ch : MS_SPECIAL_CHARS) {
			MS_SPECIAL_CHARSET.add(ch);
		}
	}

	/**
	 * Time needed to crack offline.
	 */
	private String timeToCrackOffline;
	
	/**
	 * Time needed to crack online.
	 */
	private String timeToCrackOnline;
	
	private boolean historyErr;
	
	private boolean basicComplexity;
	
	private boolean msComplexity;

	/**
	 * The parent box must not be null because its id is read directly. The record sits one level
	 * below its box: level 2 when that box has its own parent, otherwise 1.
	 */
	public ComplianceReportResult(SafeAccount account, String domain, String owner,  Box parent, int order,
			Collection<ComplianceAssignment> assignments, List<Tag> tags) {
		super(account, domain, owner, parent);
		this.parentId = parent.getId();
		this.level = (parent.getParentId() != null) ? 2 : 1;
		this.order = order;
		
		this.assignments = assignments;
		this.tags = tags;
	}
	
	/**
	 * Box rows keep the default empty assignment list, so hasAnyComplianceProfile returns false
	 * and checkPasswordCompliance does nothing for them. parentId is set only when the parent is
	 * itself a nested box; otherwise the row is a top-level box at level 0.
	 */
	public ComplianceReportResult(Box box, String domain, String owner, Box parent, int order) {
		super(box, domain, owner);
		this.parentId = ((parent != null) && (parent.getParentId() != null)) ? parent.getId() : null;
		this.level = (this.parentId != null) ? 1 : 0;
		this.order = order;
		this.tags = Collections.emptyList();
	}
	
	/**
	 * True when at least one assignment's profile id is in the given set; an empty assignment list
	 * or an empty set gives false.
	 */
	public boolean hasAnyComplianceProfile(Set<Integer> profiles) {
		return this.assignments.stream().anyMatch(assignment -> profiles.contains(assignment.getProfile().getId()));
	}

	/**
	 * Uses plain ASCII ranges only, so every other character, including accented letters, lands in
	 * spec; for example "aB1é" gives lower 1, upper 1, digit 1, spec 1, len 4.
	 */
	public void updateCharacterCounts(char[] chars) {
		lower = upper = spec = digit = 0;
		len = chars.length;

		for (int i = 0; i < chars.length; i++) {
			char ch = chars[i];
			if ((ch >= 'a') && (ch <= 'z')) {
				lower++;
			} else if ((ch >= 'A') && (ch <= 'Z')) {
				upper++;
			} else if ((ch >= '0') && (ch <= '9')) {
				digit++;
			} else {
				spec++;
			}
		}
	}

	/**
	 * Also overwrites len, so whichever of the two counting methods runs last sets it. Example:
	 * "aB1!" gives one each of msLower, msUpper, msDigit and msSpec, a space adds nothing, and a
	 * CJK ideograph, being alphabetic but without case, adds to msOther.
	 */
	public void updateMSCharacterCounts(char[] chars) {
		msLower = msUpper = msSpec = msDigit = msOther = 0;
		len = chars.length;

		// Characters that are neither digits, special nor alphabetic are not counted
		for (int i = 0; i < chars.length; i++) {
			char ch = chars[i];
			
			if (isDecimalDigit(ch)) {
				msDigit++;
			} else if (isMSSpecial(ch)) {
				msSpec++;
			} else if (isAlphabetic(ch)) {

				if (isMSUppercase(ch)) {
					msUpper++;
				} else if (isMSLowercase(ch)) {
					msLower++;
				} else {
					msOther++;
				}
				
			}
		}
	}

	public int getLower() {
		return lower;
	}

	public int getUpper() {
		return upper;
	}

	public int getSpec() {
		return spec;
	}

	public int getDigit() {
		return digit;
	}

	public int getLen() {
		return len;
	}

	public boolean isLowerErr() {
		return lowerErr;
	}

	public void setLowerErr(boolean lowerErr) {
		this.lowerErr = lowerErr;
	}

	public boolean isUpperErr() {
		return upperErr;
	}

	public void setUpperErr(boolean upperErr) {
		this.upperErr = upperErr;
	}

	public boolean isSpecErr() {
		return specErr;
	}

	public void setSpecErr(boolean specErr) {
		this.specErr = specErr;
	}

	public boolean isDigitErr() {
		return digitErr;
	}

	public void setDigitErr(boolean digitErr) {
		this.digitErr = digitErr;
	}

	public boolean isLenErr() {
		return lenErr;
	}

	public void setLenErr(boolean lenErr) {
		this.lenErr = lenErr;
	}

	public void setEntropyErr(boolean entropyErr) {
		this.entropyErr = entropyErr;
	}

	public boolean isEntropyErr() {
		return entropyErr;
	}

	/**
	 * True exactly when getErrCount would be above zero, because both test the same flags under
	 * the same gating by basicComplexity.
	 */
	public boolean isErr() {
		boolean basicCompplexityErr = basicComplexity && (lowerErr || upperErr || digitErr || specErr);
		boolean msComplexityErr = isMsComplexityErr();
		return basicCompplexityErr || msComplexityErr || lenErr || entropyErr || lastChangeErr || historyErr;
	}

	/**
	 * Each failed basic class counts separately, while the MS complexity result adds at most one.
	 * Example: basicComplexity on with lowerErr, digitErr and lenErr set gives 3.
	 */
	public int getErrCount() {
		int count = 0;

		if (basicComplexity) {
			if (lowerErr) {
				count++;
			}
			if (upperErr) {
				count++;
			}
			if (digitErr) {
				count++;
			}
			if (specErr) {
				count++;
			}
		}
		if (isMsComplexityErr()) {
			count++;
		}
		if (lenErr) {
			count++;
		}
		if (entropyErr) {
			count++;
		}
		if (lastChangeErr) {
			count++;
		}
		if (historyErr) {
			count++;
		}
		return count;
	}

	/**
	 * True if duplicit, false if OK, null if does not apply
	 */
	public Boolean isDuplicate() {
		// A duplicity of 2.0 gives true, 1.0 gives false, and null gives null rather than false.
		return (duplicity == null) ? null : (duplicity > 1.0);
	}

	public Double getDuplicity() {
		return duplicity;
	}

	public void setDuplicity(Double duplicity) {
		this.duplicity = duplicity;
	}

	public Double getEntropy() {
		return entropy;
	}

	public double getnotNullEntropy() {
		// Lets callers that need a primitive treat a missing entropy as zero.
		return ( entropy != null ) ? entropy.doubleValue() : 0d;
	}
	
	public void setEntropy(Double entropy) {
		this.entropy = entropy;
	}

	public Date getLastChange() {
		return lastChange;
	}

	public void setLastChange(Date lastChange) {
		this.lastChange = lastChange;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getTimeToCrackOffline() {
		return timeToCrackOffline;
	}
	
	public void setTimeToCrackOffline(String timeToCrackOffline) {
		this.timeToCrackOffline = timeToCrackOffline;
	}
	
	public String getTimeToCrackOnline() {
		return timeToCrackOnline;
	}

	public void setTimeToCrackOnline(String timeToCrackOnline) {
		this.timeToCrackOnline = timeToCrackOnline;
	}

	@Override
	public Integer getParentId() {
		return parentId;
	}

	public int getOrder() {
		return order;
	}

	public int getLevel() {
		return level;
	}

	public boolean isHasPassword() {
		return hasPassword;
	}

	public void setHasPassword(boolean hasPassword) {
		this.hasPassword = hasPassword;
	}

	public Integer getDuplicityId() {
		return duplicityId;
	}

	public void setDuplicityId(Integer duplicityId) {
		this.duplicityId = duplicityId;
	}

	public void checkPasswordCompliance(Date time) {
		// Assignments run in the collection's iteration order, and each receives this same row, so
		// their effects on the flags accumulate on it.
		assignments.forEach(assignment -> assignment.check(this, time));
	}

	public int getAssignmentCount() {
		return assignments.size();
	}

	public void setLastChangeErr(boolean err) {
		this.lastChangeErr = err;
	}

	/**
	 * Returns true if the password age is not compliant
	 */
	public boolean isLastChangeErr() {
		return lastChangeErr;
	}

	/**
	 * Returns the largest history length among profiles that have history enforcement switched on,
	 * or 0 when no profile does or there are no assignments.
	 */
	public int enforcePasswordHistoryCount() {
		int ret = 0;

		for (ComplianceAssignment assignment : assignments) {
			if (assignment.getProfile().getCheckEnforcePasswordHistory() && (assignment.getProfile().getEnforcePasswordHistory() > ret))
				ret = assignment.getProfile().getEnforcePasswordHistory();
		}

		return ret;
	}

	public void setHistoryErr(boolean err) {
		this.historyErr = err;
	}

	/**
	 * Returns true if password matches old passwords
	 */
	public boolean isHistoryErr() {
		return historyErr;
	}

	/**
	 * Counts how many of the five character categories occur at least once. Example: "abc123" has
	 * two categories, so this returns true when msComplexity is on; it is always false when
	 * msComplexity is off.
	 */
	public boolean isMsComplexityErr() {
		
		int complexityCount = 0;
		
		if (msLower > 0)
			complexityCount ++;
		if (msUpper > 0)
			complexityCount ++;
		if (msDigit > 0)
			complexityCount ++;
		if (msSpec > 0)
				complexityCount ++;

		// Alphabetic characters that are neither MS uppercase nor lowercase count as a further category
		if (msOther > 0) 
				complexityCount ++;

		return msComplexity && (complexityCount < 3);
	}

	public void setBasicComplexity(boolean basicComplexity) {
		this.basicComplexity = basicComplexity;
	}
	
	public boolean isMsComplexity() {
		return msComplexity;
	}
	
	public void setMsComplexity(boolean msComplexity) {
		this.msComplexity = msComplexity;
	}

	public boolean isBasicComplexity() {
		return basicComplexity;
	}

	/**
	 * Returns the stored list itself; box rows get an empty immutable list.
	 */
	public List<Tag> recordTags() {
		return this.tags;
	}

	public Collection<ComplianceAssignment> complianceAssignments() {
		return this.assignments;
	}
	
	public void setChangeDays(int changeDays) {
		this.changeDays = changeDays;
	}
	
	public int getChangeDays() {
		return changeDays;
	}
}
