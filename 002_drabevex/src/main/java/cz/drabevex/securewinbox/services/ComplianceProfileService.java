package cz.drabevex.securewinbox.services;

import static cz.drabevex.securewinbox.db.schema.Tables.BOXES;
import static cz.drabevex.securewinbox.db.schema.Tables.COMPLIANCE_PROFILES;

import cz.drabevex.securewinbox.beans.ComplianceAssignment;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.ComplianceProfile;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jooq.Configuration;

/**
 * Compliance profiles: their names, and the profiles that apply to a record through its box or its tags.
 */
public class ComplianceProfileService extends ServiceBase {

	public ComplianceProfileService(Configuration configuration, Configuration longTransactionConfiguration) {
		super(configuration, longTransactionConfiguration);
	}

	/**
	 * Names of the profiles with the given ids, sorted by name; empty for no ids.
	 */
	public Collection<String> getNames(Set<Integer> ids) {
		if (ids == null || ids.isEmpty()) {
			return Collections.emptyList();
		}
		return db().select(COMPLIANCE_PROFILES.NAME).from(COMPLIANCE_PROFILES)
				.where(COMPLIANCE_PROFILES.ID.in(ids))
				.orderBy(COMPLIANCE_PROFILES.NAME)
				.fetchInto(String.class);
	}

	/**
	 * One assignment per distinct profile set on the record's parent box or on one of its tags.
	 */
	public Collection<ComplianceAssignment> getAssignmentsForRecord(SafeAccount account, List<Tag> tags) {
		Set<Integer> profileIds = new LinkedHashSet<>();
		if (account.getParentId() != null) {
			Integer boxProfile = db().select(BOXES.COMPLIANCE_PROFILE_ID).from(BOXES)
					.where(BOXES.ID.eq(account.getParentId()))
					.fetchOneInto(Integer.class);
			if (boxProfile != null) {
				profileIds.add(boxProfile);
			}
		}
		for (Tag tag : tags) {
			if (tag.getComplianceProfileId() != null) {
				profileIds.add(tag.getComplianceProfileId());
			}
		}
		List<ComplianceAssignment> ret = new ArrayList<>();
		if (profileIds.isEmpty()) {
			return ret;
		}
		for (ComplianceProfile profile : db().selectFrom(COMPLIANCE_PROFILES)
				.where(COMPLIANCE_PROFILES.ID.in(profileIds))
				.fetchInto(ComplianceProfile.class)) {
			ret.add(new ComplianceAssignment(profile));
		}
		return ret;
	}
}
