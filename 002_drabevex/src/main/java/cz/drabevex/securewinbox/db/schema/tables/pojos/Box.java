/*
 * Holds one box record: its own id, parent and owner ids, domain id, naming text, deletion and
 * privacy flags, timestamps, a BoxType and several linked ids, in mutable fields with getters and
 * setters. Instances are built empty, from seventeen values, or as a copy of another Box. No
 * method derives or checks one field from another, so keeping deleted and deletedByUserId, or
 * parentId and id, consistent is left to callers. Its toString shows only the id and name.
 */
package cz.drabevex.securewinbox.db.schema.tables.pojos;

import cz.drabevex.securewinbox.db.types.BoxType;

import java.io.Serializable;
import java.sql.Timestamp;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Box implements Serializable {

	// Kept fixed so serialized Box objects read back; changing it makes old streams fail with
	// InvalidClassException.
	private static final long serialVersionUID = 1566675933L;

	private Integer id;
	private Integer parentId;
	private Integer ownerUserId;
	private Integer domainId;
	private String  name;
	private String  description;
	// The Boolean fields here (deleted, privateBox, watched, watchedAccesses) may hold null, so
	// unboxing them in a plain if throws NullPointerException; Boolean.TRUE.equals(...) treats
	// null as false.
	private Boolean deleted;
	private Integer deletedByUserId;
	private Boolean privateBox;
	private String  passwordPattern;
	// Neither modified nor created is touched by any other setter; callers set both explicitly.
	private Timestamp modified;
	private Timestamp created;
	// Held as given; null is accepted, and nothing here checks the type against parentId or
	// extAppId.
	private BoxType type;
	private Integer extAppId;
	private String  externalFilesPath;
	private Integer complianceProfileId;
	private Integer passwordPresetId;
	// Neither constructor assigns boxAcl, order, watched or watchedAccesses; they start null and
	// are set only through their setters further down.
	private Integer boxAcl;
	// A plain Integer with no bounds or uniqueness check here, so code that sorts boxes by it must
	// handle null.
	private Integer order;
	private Boolean watched;
	private Boolean watchedAccesses;

	public Box() {}

	// Copies references, so the Timestamp objects in modified and created are shared with the
	// source; a null source throws NullPointerException.
	public Box(Box value) {
		this.id = value.id;
		this.parentId = value.parentId;
		this.ownerUserId = value.ownerUserId;
		this.domainId = value.domainId;
		this.name = value.name;
		this.description = value.description;
		this.deleted = value.deleted;
		this.deletedByUserId = value.deletedByUserId;
		this.privateBox = value.privateBox;
		this.passwordPattern = value.passwordPattern;
		this.modified = value.modified;
		this.created = value.created;
		this.type = value.type;
		this.extAppId = value.extAppId;
		this.externalFilesPath = value.externalFilesPath;
		this.complianceProfileId = value.complianceProfileId;
		this.passwordPresetId = value.passwordPresetId;
	}

	// Arguments map to fields in declaration order; many are Integer or String, so a swapped pair
	// such as ownerUserId and domainId compiles and is stored without complaint.
	public Box(Integer id, Integer parentId, Integer ownerUserId, Integer domainId, String name, String description, Boolean deleted, Integer deletedByUserId, Boolean privateBox, String passwordPattern, Timestamp modified, Timestamp created, BoxType type, Integer extAppId, String externalFilesPath, Integer complianceProfileId, Integer passwordPresetId) {
		this.id = id;
		this.parentId = parentId;
		this.ownerUserId = ownerUserId;
		this.domainId = domainId;
		this.name = name;
		this.description = description;
		this.deleted = deleted;
		this.deletedByUserId = deletedByUserId;
		this.privateBox = privateBox;
		this.passwordPattern = passwordPattern;
		this.modified = modified;
		this.created = created;
		this.type = type;
		this.extAppId = extAppId;
		this.externalFilesPath = externalFilesPath;
		this.complianceProfileId = complianceProfileId;
		this.passwordPresetId = passwordPresetId;
	}

	public Integer getId() {
		return this.id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getParentId() {
		return this.parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

	public Integer getOwnerUserId() {
		return this.ownerUserId;
	}

	public void setOwnerUserId(Integer ownerUserId) {
		this.ownerUserId = ownerUserId;
	}

	public Integer getDomainId() {
		return this.domainId;
	}

	public void setDomainId(Integer domainId) {
		this.domainId = domainId;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getDeleted() {
		return this.deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Integer getDeletedByUserId() {
		return this.deletedByUserId;
	}

	public void setDeletedByUserId(Integer deletedByUserId) {
		this.deletedByUserId = deletedByUserId;
	}

	public Boolean getPrivateBox() {
		return this.privateBox;
	}

	public void setPrivateBox(Boolean privateBox) {
		this.privateBox = privateBox;
	}

	public String getPasswordPattern() {
		return this.passwordPattern;
	}

	public void setPasswordPattern(String passwordPattern) {
		this.passwordPattern = passwordPattern;
	}

	public Timestamp getModified() {
		return this.modified;
	}

	public void setModified(Timestamp modified) {
		this.modified = modified;
	}

	public Timestamp getCreated() {
		return this.created;
	}

	public void setCreated(Timestamp created) {
		this.created = created;
	}

	public BoxType getType() {
		return this.type;
	}

	public void setType(BoxType type) {
		this.type = type;
	}

	public Integer getExtAppId() {
		return this.extAppId;
	}

	public void setExtAppId(Integer extAppId) {
		this.extAppId = extAppId;
	}

	public String getExternalFilesPath() {
		return this.externalFilesPath;
	}

	public void setExternalFilesPath(String externalFilesPath) {
		this.externalFilesPath = externalFilesPath;
	}

	public Integer getComplianceProfileId() {
		return this.complianceProfileId;
	}

	public void setComplianceProfileId(Integer complianceProfileId) {
		this.complianceProfileId = complianceProfileId;
	}

	public Integer getPasswordPresetId() {
		return this.passwordPresetId;
	}

	public void setPasswordPresetId(Integer passwordPresetId) {
		this.passwordPresetId = passwordPresetId;
	}

	@Override
	public String toString() {
		// Prints only id and name: id 7 and name Root give Box[id=7,name=Root], a null name prints
		// as name=null, and description and flags never appear.
		StringBuilder sb = new StringBuilder("Box[");

		sb.append("id=").append(id);
		sb.append(",name=").append(name);

		sb.append("]");
		return sb.toString();
	}

	public Integer getBoxAcl() {
		return boxAcl;
	}

	public void setBoxAcl(Integer boxAcl) {
		this.boxAcl = boxAcl;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	public Boolean getWatched() {
		return watched;
	}

	public void setWatched(Boolean watched) {
		this.watched = watched;
	}

	public Boolean getWatchedAccesses() {
		return watchedAccesses;
	}

	public void setWatchedAccesses(Boolean watchedAccesses) {
		this.watchedAccesses = watchedAccesses;
	}
}
