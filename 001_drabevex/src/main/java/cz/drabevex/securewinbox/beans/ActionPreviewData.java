package cz.drabevex.securewinbox.beans;

public class ActionPreviewData {
	private final Integer safeboxId;
	private final String safeboxName;
	private final int records;
	
	public ActionPreviewData(Integer id, String name, Integer itemsCount) {
		this.safeboxId = id;
		this.safeboxName = name;
		// A null count reads as zero records.
		this.records = itemsCount != null ? itemsCount : 0;
	}

	public String getSafeboxName() {
		return safeboxName;
	}

	public Integer getSafeboxId() {
		return safeboxId;
	}

	public int getRecords() {
		return records;
	}
}
