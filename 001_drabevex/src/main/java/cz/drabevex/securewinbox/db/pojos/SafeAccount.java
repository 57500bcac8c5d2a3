/*
 * Holds an account entry as a box of type ACCOUNT, adding login, note, server address, template,
 * launcher and a tag set. The no-argument constructor sets empty strings and LauncherType.NONE.
 * The tag set is created lazily as an insertion-ordered set, so duplicate tags are dropped.
 * parseTags splits a comma list, skips blank pieces, and trims and lowercases the rest before
 * merging them into the existing tags.
 */
package cz.drabevex.securewinbox.db.pojos;

import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.db.types.LauncherType;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

public class SafeAccount extends SafeBox {

	private static final long serialVersionUID = 6511540411436122978L;

	private Collection<String> tags;

	private String login;
	private String note;
	private String serverAddress;
	private String template;
	private LauncherType launcher;

	/**
	 * Template gets no default here, so getTemplate returns null until it is set.
	 */
	public SafeAccount() {
		super();
		setType(BoxType.ACCOUNT);
		setLogin("");
		setNote("");
		setServerAddress("");
		setLauncher(LauncherType.NONE);
	}

	public SafeAccount(String name, Integer parentBox, Integer ownerId) {
		this();
		setName(name);
		setParentId(parentBox);
		setOwnerUserId(ownerId);
	}

	/**
	 * @return whether any tags are set (read or parsed) on this account
	 */
	public boolean hasTags() {
		return tags != null && !tags.isEmpty();
	}

	public Collection<String> getTags() {
		// An immutable empty set is returned without creating the field, so hasTags stays false.
		if (tags == null) {
			return Collections.emptySet();
		}
		return tags;
	}

	/**
	 * Merges into the existing tags instead of replacing them; null or empty input changes
	 * nothing, and values are kept as given, without trimming or lowercasing.
	 */
	public void setTags(Collection<String> tags) {
		if (tags == null || tags.isEmpty()) {
			return;
		}

		if (this.tags == null) {
			this.tags = new LinkedHashSet<>();
		}

		this.tags.addAll(tags);
	}

	public void parseTags(String tagsStr) {
		if (ValueUtil.isBlank(tagsStr)) {
			return;
		}

		if (tags == null) {
			tags = new LinkedHashSet<>();
		}

		for (String tag : Multivalue.parse(tagsStr, ',')) {
			if (ValueUtil.isNotBlank(tag)) {
				tags.add(tag.trim().toLowerCase());
			}
		}
	}

	public LauncherType getLauncher() {
		return launcher;
	}

	public void setLauncher(LauncherType launcher) {
		this.launcher = launcher;
	}

	public String getLogin() {
		return login;
	}

	public final void setLogin(String login) {
		this.login = login;
	}

	public String getNote() {
		return note;
	}

	public final void setNote(String note) {
		this.note = note;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public final void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

}
