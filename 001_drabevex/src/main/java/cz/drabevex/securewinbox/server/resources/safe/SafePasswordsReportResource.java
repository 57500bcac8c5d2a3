/*
 * Builds a password-strength report for the safe-box subtree named by the request. It lists the
 * current user's boxes under that root and loads each account's latest password record. Each
 * password is decrypted, scored with nbvcxz and counted by value, so duplicates can be found.
 * Per-box sums are kept in a ParentData map that the pipeline steps share, and mergeInParent uses
 * it to emit each box, and its parent group, as a row before that box's first account. Decrypted
 * values are cleared from the rows before the JSON result is built.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.util.Localized;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.core.ex.InvalidSafeBoxKeyException;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.beans.PasswordsReportResult;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Password;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.InvalidAttributeException;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import me.gosimple.nbvcxz.Nbvcxz;
import me.gosimple.nbvcxz.resources.Configuration;
import me.gosimple.nbvcxz.resources.ConfigurationBuilder;
import me.gosimple.nbvcxz.resources.Dictionary;
import me.gosimple.nbvcxz.resources.DictionaryUtil;
import me.gosimple.nbvcxz.scoring.Result;
import me.gosimple.nbvcxz.scoring.TimeEstimate;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SafePasswordsReportResource extends AbstractSafeResource
	{
	/**
	 * Used only in loadStats, to decrypt each account's latest password with the request's access
	 * code.
	 */
	@Resource
	private PasswordManager<Integer, Integer, User> passwordManager;

	@Get
	public Representation safePasswords() throws InvalidAttributeException
		{
		// Without a safeBoxId attribute the report starts at the root box, and loadSafeGroup
		// supplies the subtree root passed to reportResults.
		Integer safeBoxId = ResourceUtil.idAttr(getRequest(), "safeBoxId", boxService.getRootBoxId());
		Box rootBox = boxService.loadSafeGroup(safeBoxId);

		// loadStats increments this for every password whose decryption throws
		// InvalidSafeBoxKeyException; a non-zero count adds a warning, but the report is still
		// returned.
		AtomicInteger inaccessiblePasswords = new AtomicInteger();
		putResult("result", reportResults(rootBox, inaccessiblePasswords));

		if (inaccessiblePasswords.intValue() > 0)
			{
			messages.addWarning(Localized.msg("m:passwords.report.inaccessiblePasswords",
				inaccessiblePasswords.intValue()));
			}

		System.gc();

		userPropertiesService.saveLastPage(getRequest(), "safe-reports.page#passwords-report/");
		return jsonResult();
		}

	/**
	 * The passwords map is keyed by decrypted value, and its counts are complete before
	 * markDuplicates reads them, because sorted() takes in every element, and so runs every
	 * loadStats call, before passing any on. Rows without a password record are dropped. Sorting
	 * by the box's order and then by entropy keeps each box's accounts together. The intermediate
	 * collect finishes every aggregate call before mergeInParent, through convertBox, reads the
	 * box averages.
	 */
	private List<PasswordsReportResult> reportResults(Box rootBox, AtomicInteger inaccessiblePasswords)
		{
		AccessCode<User> accessCode = getRequestAccessCode();
		User cu = accessCode.getUser();
		Map<String, Integer> passwords = new ConcurrentHashMap<>(1000);
		Nbvcxz nbvcxz = createNbvcxz(cu);
		List<Box> boxes = boxService.listAllByUser(cu, rootBox, cu);
		Map<Integer, ParentData> parents = createParentsMap(boxes);
		return accountService.listSafeAccounts(boxes).parallelStream()
				.map(account -> convertResult(account, cu, parents))
				.peek(res -> loadStats(res, nbvcxz, passwords, accessCode, inaccessiblePasswords))
				.filter(res -> res.isHasPassword())
				.sorted(Comparator.comparing(PasswordsReportResult::getOrder)
						.thenComparing(PasswordsReportResult::getnotNullEntropy)).sequential()
				.peek((Consumer<PasswordsReportResult>) res -> markDuplicates(res, passwords))
				.peek(res -> aggregate(res, parents))
				.collect(Collectors.toList())
				.stream().flatMap(res -> mergeInParent(res, cu, parents))
				.collect(Collectors.toList());
		}

	/**
	 * Gives each listed box an order of 1, 2, 3, ... in list order and keys it by box id; a
	 * repeated id replaces the earlier entry and leaves a gap in the orders.
	 */
	private Map<Integer, ParentData> createParentsMap(List<Box> boxes)
		{
		Map<Integer, ParentData> parents = new ConcurrentHashMap<>(boxes.size());
		AtomicInteger ordering = new AtomicInteger(1);
		boxes.stream().map(ParentData::new).peek(data -> data.initOrder(ordering)).forEach(data ->
			{
			ParentData replaced = parents.put(data.box.getId(), data);
			});
		return parents;
		}

	/**
	 * Adds an account's entropy and duplicity to its box and, when that box's parent is in the
	 * map, to that group as well, so a group's averages also cover accounts of its direct child
	 * boxes. Rows whose password failed to decrypt keep a null entropy and are skipped, so they do
	 * not pull the averages down.
	 */
	private void aggregate(PasswordsReportResult res, Map<Integer, ParentData> parents)
		{
		ParentData parentSafeBox = parents.get(res.getParentId());
		if (parentSafeBox == null || res.getEntropy() == null)
			{
			return;
			}
		// add res to parent
		parentSafeBox.inc(res);

		// add res to parent's parent
		Integer parentGroupId = parentSafeBox.box.getParentId();
		if (parentGroupId != null && parents.containsKey(parentGroupId))
			{
			ParentData groupData = parents.get(parentGroupId);
			groupData.inc(res);
			}
		}

	/**
	 * Adds four ranked word lists, loaded by DictionaryUtil from the named resources, to the
	 * library's default dictionaries, and takes the locale from the current user; the estimator is
	 * built again on every request.
	 */
	private Nbvcxz createNbvcxz(User cu)
		{
		List<Dictionary> dictionaries = me.gosimple.nbvcxz.resources.ConfigurationBuilder.getDefaultDictionaries();
		dictionaries.add(new Dictionary("cz_hesla", DictionaryUtil.loadRankedDictionary("cz_hesla.txt"), false));
		dictionaries.add(new Dictionary("cz_zenska_jmena", DictionaryUtil.loadRankedDictionary("cz_zenska_jmena.txt"),
				false));
		dictionaries.add(new Dictionary("cz_muzska_jmena", DictionaryUtil.loadRankedDictionary("cz_muzska_jmena.txt"),
				false));
		dictionaries.add(new Dictionary("cz_prijmeni", DictionaryUtil.loadRankedDictionary("cz_prijmeni.txt"), false));
		Configuration dictConfig = new me.gosimple.nbvcxz.resources.ConfigurationBuilder()
				.setLocale(new Locale(userService.getUserLocale(cu))).setDictionaries(dictionaries)
				.createConfiguration();
		Nbvcxz nbvcxz = new Nbvcxz(dictConfig);
		return nbvcxz;
		}

	/**
	 * If result is not visited then create parent result
	 *
	 * <ul>
	 *     <li>if parent is contained in parents map and has not been marked as visited
	 *     then it creates parent result, marks parent to visited and return stream containing result of parent and if
	 *     parent's parent is in parents map then creates parent's parent result and return it in stream too
	 *     <li>if parent is not in parents map then an empty stream is returned from method</li>
	 * </ul>
	 *
	 * @param res PasswordsReportResult
	 * @param cu current user
	 * @param parents map of parent boxes by id
	 * @return Stream of PasswordsReportResult
	 * @see PasswordsReportResult
	 */
	private Stream<PasswordsReportResult> mergeInParent(PasswordsReportResult res, User cu,
			Map<Integer, ParentData> parents)
		{
		ParentData parentSafeBox = parents.get(res.getParentId());
		if (parentSafeBox != null)
			{
			if (parentSafeBox.visited)
				{
				return Stream.of(res);
				}
			// Example: accounts A1 and A2 sit in box B, whose group G is in the map and not yet
			// visited. A1 yields G, B, A1, which marks G and B visited, and A2 then yields only
			// A2. A later box B2 under G yields B2, A3 without repeating G.
			Integer parentGroupId = parentSafeBox.box.getParentId();
			//until the root is not visited
			if (parentGroupId != null && parents.containsKey(parentGroupId))
				{
				ParentData groupData = parents.get(parentGroupId);

				// Box rows take entropy and duplicity from the averages gathered by aggregate; a
				// box with no decrypted password gets nulls.
				PasswordsReportResult parentRes = convertBox(parentSafeBox, cu, groupData.box);

				//then put safe-box (as parent of account) before account and return them as stream
				if (groupData.visited)
					{
					return Stream.of(parentRes, res);

					}
				//then put group (as parent of box and account) before box, account
				return Stream.of(convertBox(groupData, cu, null), parentRes, res);
				}
			//parent has no known parent of its own, put it before account
			return Stream.of(convertBox(parentSafeBox, cu, null), res);
			}
		// parent of account is not in parents map
		return Stream.empty();
		}

	/**
	 * Marks the box as emitted and builds its row with the box's list order, so the row sorts next
	 * to its accounts; parent is null for a top-level row.
	 */
	private PasswordsReportResult convertBox(ParentData data, User cu, Box parent)
		{
		data.visited = true;
		String domain = getBoxDomain(cu, data.box);
		String owner = getOwnerFullname(cu, data.box);
		PasswordsReportResult res = new PasswordsReportResult(data.box, domain, owner, parent, data.order);
		res.setEntropy(data.getAvgEntropy());
		res.setDuplicity(data.getAvgDuplicity());
		return res;
		}

	/**
	 * Account rows carry their box's order as the primary sort key; domain and owner stay empty
	 * here and are filled only on box rows.
	 */
	private PasswordsReportResult convertResult(SafeAccount account, User cu, Map<Integer, ParentData> parents)
		{
		ParentData parentData = parents.get(account.getParentId());
		Box parent = parentData.box;
		String domain = "";
		String owner = "";
		return new PasswordsReportResult(account, domain, owner, parent, parentData.order);
		}

	private void loadStats(PasswordsReportResult result, Nbvcxz nbvcxz, Map<String, Integer> passwords,
			AccessCode<User> accessCode, AtomicInteger inaccessiblePasswords)
		{
		// Only the account's most recent password record is scored. hasPassword is set before
		// decryption, so a row that fails to decrypt still passes the filter, with a null entropy.
		Password password = accountService.getPasswordRecord(accountService.getLastPasswordId(result.getId()));
		if (password != null)
			{
			result.setHasPassword(true);
			result.setLastChange(password.getCreated());
			try
				{
				String decryptedPasswd = passwordManager.getDecryptedPassword(result.getId(), password.getId(),
						accessCode);
				result.setPassword(decryptedPasswd);
				// Counts each decrypted value across all accounts; the same value in three
				// accounts ends at 3.
				passwords.compute(decryptedPasswd, (p, c) -> c != null ? c + 1 : 1);
				Result passwdStats = nbvcxz.estimate(decryptedPasswd);
				result.setEntropy(passwdStats.getEntropy());
				result.setTimeToCrackOffline(TimeEstimate.getTimeToCrackFormatted(passwdStats, "OFFLINE_BCRYPT_12"));
				result.setTimeToCrackOnline(TimeEstimate.getTimeToCrackFormatted(passwdStats, "ONLINE_THROTTLED"));
				}
			catch (InvalidSafeBoxKeyException e)
				{
				inaccessiblePasswords.incrementAndGet();
				}

			}
		}

	private void markDuplicates(PasswordsReportResult result, Map<String, Integer> passwords)
		{
		if (result.getPassword() != null)
			{
			// Duplicity is how many accounts in this report share the value, so 1.0 means unique.
			result.setDuplicity(passwords.getOrDefault(result.getPassword(), 1).doubleValue());
			// set password back to null, we don`t want to return password in response (security)
			result.setPassword(null);
			}
		}

	/**
	 * Per-box accumulator that createParentsMap, aggregate, mergeInParent and convertBox share for
	 * one report.
	 */
	private static class ParentData
		{
		final Box box;
		/**
		 * Stays -1 until initOrder takes a position from the shared counter.
		 */
		int order = -1;
		/**
		 * convertBox sets this once the box row has been emitted, so mergeInParent emits that row
		 * only once.
		 */
		boolean visited = false;
		double entropy = 0.0d;
		double duplicity = 0.0d;
		int count = 0;

		ParentData(Box box)
			{
			this.box = box;
			}

		void initOrder(AtomicInteger ordering)
			{
			this.order = ordering.getAndIncrement();
			}

		void inc(PasswordsReportResult res)
			{
			entropy += res.getEntropy();
			duplicity += res.getDuplicity();
			count++;
			}

		/**
		 * Mean over the aggregated accounts, e.g. entropies 40 and 60 give 50.0; null when nothing
		 * was added, so the row shows no value instead of 0.
		 */
		Double getAvgEntropy()
			{
			return count > 0 ? entropy / count : null;
			}

		Double getAvgDuplicity()
			{
			return count > 0 ? duplicity / count : null;
			}
		}
	}
