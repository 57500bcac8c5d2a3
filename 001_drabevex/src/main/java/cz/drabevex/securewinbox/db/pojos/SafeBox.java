/*
 * Builds box records with defaults: not deleted, not private, empty description and type SAFEBOX.
 * Each richer constructor first delegates to a simpler one and then overrides fields, so later
 * steps win over earlier ones.
 */
package cz.drabevex.securewinbox.db.pojos;

import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.types.BoxType;

public class SafeBox extends Box {

	private static final long serialVersionUID = 6026510450123794041L;

	public SafeBox(String name, String passwordPattern, User owner, boolean privateBox) {
		this();
		setName(name);
		setPasswordPattern(passwordPattern);

		// A null owner leaves the owner and domain ids unset.
		if (owner != null) {
			setOwnerUserId(owner.getId());
			setDomainId(owner.getDomain());
		}

		setPrivateBox(privateBox);
		setDeleted(false);
	}

	public SafeBox(String name, String passwordPattern, User owner, boolean privateBox, Box parent, BoxType type) {

		this(name, passwordPattern, owner, privateBox);

		if (parent != null) {
			setParentId(parent.getId());
		}

		// The given type always replaces the SAFEBOX default set by the no-argument constructor.
		setType(type);
	}

	/**
	 * Like the owner-only constructor, with a description; a given domain replaces the owner's.
	 */
	public SafeBox(String name, String passwordPattern, String description, ReadOnlyDomain domain, User owner, boolean privateBox) {

		this(name, passwordPattern, owner, privateBox);
		setDescription(description);

		// A null domain keeps the domain taken from the owner, if there is one.
		if (domain != null) {
			setDomainId(domain.getId());
		}
	}

	/**
	 * With a null parent, the parent id stays unset. The given type replaces the SAFEBOX default.
	 */
	public SafeBox(String name, String passwordPattern, String description, ReadOnlyDomain domain, User owner, boolean privateBox, Box parent, BoxType type) {

		this(name, passwordPattern, description, domain, owner, privateBox);

		if (parent != null) {
			setParentId(parent.getId());
		}

		setType(type);
	}

	public SafeBox() {
		super();
		setDeleted(false);
		setPrivateBox(false);
		setDescription("");
		setType(BoxType.SAFEBOX);
	}
}
