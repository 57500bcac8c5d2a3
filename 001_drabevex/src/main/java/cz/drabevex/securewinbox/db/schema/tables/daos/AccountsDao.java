package cz.drabevex.securewinbox.db.schema.tables.daos;

import cz.drabevex.securewinbox.db.schema.tables.Accounts;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Account;
import cz.drabevex.securewinbox.db.schema.tables.records.AccountsRecord;

import java.util.List;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * DAO over ACCOUNTS keyed by the Long id. Each finder returns every matching row in no set order.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class AccountsDao extends DAOImpl<AccountsRecord, Account, Long> {

	/**
	 * Create a new AccountsDao without any configuration
	 */
	public AccountsDao() {
		// Without a Configuration, queries cannot run until setConfiguration is called.
		super(Accounts.ACCOUNTS, Account.class);
	}

	/**
	 * Create a new AccountsDao with an attached configuration
	 */
	public AccountsDao(Configuration configuration) {
		super(Accounts.ACCOUNTS, Account.class, configuration);
	}

	@Override
	protected Long getId(Account object) {
		return object.getId();
	}

	/**
	 * Fetch records that have <code>id IN (values)</code>
	 */
	public List<Account> fetchById(Long... values) {
		// An empty argument list gives an empty list. A null value matches no row, because SQL IN
		// never equals NULL.
		return fetch(Accounts.ACCOUNTS.ID, values);
	}

	/**
	 * Fetch a unique record that has <code>id = value</code>
	 */
	public Account fetchOneById(Long value) {
		// Returns null when no row matches.
		return fetchOne(Accounts.ACCOUNTS.ID, value);
	}

	/**
	 * Fetch records that have <code>template IN (values)</code>
	 */
	public List<Account> fetchByTemplate(String... values) {
		return fetch(Accounts.ACCOUNTS.TEMPLATE, values);
	}

	/**
	 * Fetch records that have <code>login IN (values)</code>
	 */
	public List<Account> fetchByLogin(String... values) {
		return fetch(Accounts.ACCOUNTS.LOGIN, values);
	}

	/**
	 * Fetch records that have <code>note IN (values)</code>
	 */
	public List<Account> fetchByNote(String... values) {
		return fetch(Accounts.ACCOUNTS.NOTE, values);
	}

	/**
	 * Fetch records that have <code>server_address IN (values)</code>
	 */
	public List<Account> fetchByServerAddres(String... values) {
		// Uses plain equality, not LIKE, so wildcard characters in the value are taken literally.
		return fetch(Accounts.ACCOUNTS.SERVER_ADDRESS, values);
	}
}
