package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.util.Localized;
import cz.drabevex.securewinbox.db.schema.Tables;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.ex.LicenseException;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Resource;

import org.jooq.Configuration;

/**
 * Checks new boxes against the licensed numbers of safeboxes, safebox groups and records, and keeps
 * the counts of existing boxes. Counts are read from the database on first use after they were
 * invalidated; adds and deletes then adjust them in memory.
 */
public class BoxLicenseService extends ServiceBase {

	@Resource
	private LicenseService licenseService;

	private final Object countLock = new Object();
	/** Not deleted boxes per type; a missing entry is read again from the database. */
	private final Map<BoxType, Integer> boxCounts = new EnumMap<>(BoxType.class);
	/** Boxes bound to an external application; null is read again from the database. */
	private Integer extAppBoxes;
	/** Boxes with external files; null is read again from the database. */
	private Integer externalFiles;

	public BoxLicenseService(Configuration configuration, Configuration longTransactionConfiguration) {
		super(configuration, longTransactionConfiguration);
	}

	/**
	 * Throws LicenseException when no license is left for one more box of the box's type.
	 */
	public void checkBoxLicense(Box box) throws LicenseException {
		if (licenseService.isTrial()) {
			return;
		}
		int licensed;
		switch (box.getType()) {
			case SAFEBOX:
				licensed = licenseService.getLicensedSafeboxes();
				break;
			case SAFEBOX_GROUP:
				licensed = licenseService.getLicensedSafeboxGroups();
				break;
			case ACCOUNT:
				licensed = licenseService.getLicensedRecords();
				break;
			default:
				return;
		}
		int count = getBoxCount(box.getType());
		// Strict < because this asks whether one more box fits.
		if (count >= licensed) {
			throw new LicenseException(Localized.msg("m:license.boxes.exceeded",
					new Object[]{box.getType().name(), licensed, count}));
		}
	}

	/**
	 * Binding a box to an external application (newly, against orig) needs the enterprise edition.
	 */
	public void checkExtAppBoxLicense(Box box, Box orig) throws LicenseException {
		boolean added = box.getExtAppId() != null && (orig == null || orig.getExtAppId() == null);
		if (added && !licenseService.isEnterpriseEdition()) {
			throw new LicenseException(Localized.msg("m:license.enterprise.required", new Object[]{box.getName()}));
		}
	}

	public void incrementCountAfterAdd(Box box) {
		synchronized (countLock) {
			boxCounts.computeIfPresent(box.getType(), (t, c) -> c + 1);
			if (box.getExtAppId() != null && extAppBoxes != null) {
				extAppBoxes++;
			}
		}
	}

	public void updateExtAppBoxCount(Box box, Box orig) {
		boolean before = orig != null && orig.getExtAppId() != null;
		boolean after = box.getExtAppId() != null;
		synchronized (countLock) {
			if (before != after && extAppBoxes != null) {
				extAppBoxes += after ? 1 : -1;
			}
		}
	}

	public void decrementCountAfterDelete(Box box) {
		synchronized (countLock) {
			boxCounts.computeIfPresent(box.getType(), (t, c) -> c - 1);
			if (box.getExtAppId() != null && extAppBoxes != null) {
				extAppBoxes--;
			}
			if (box.getExternalFilesPath() != null) {
				externalFiles = null;
			}
		}
	}

	public void updateNumberOfRecords(int delta) {
		synchronized (countLock) {
			boxCounts.computeIfPresent(BoxType.ACCOUNT, (t, c) -> c + delta);
		}
	}

	public void updateNumberOfSafeboxes(int delta) {
		synchronized (countLock) {
			boxCounts.computeIfPresent(BoxType.SAFEBOX, (t, c) -> c + delta);
		}
	}

	public void invalidateNumberOfExternalFiles() {
		synchronized (countLock) {
			externalFiles = null;
		}
	}

	public void invalidateAllBoxCounts() {
		synchronized (countLock) {
			boxCounts.clear();
			extAppBoxes = null;
			externalFiles = null;
		}
	}

	private int getBoxCount(BoxType type) {
		synchronized (countLock) {
			return boxCounts.computeIfAbsent(type, t -> db().selectCount().from(Tables.BOXES)
					.where(Tables.BOXES.TYPE.eq(t), Tables.BOXES.DELETED.isFalse())
					.fetchOne(0, int.class));
		}
	}
}
