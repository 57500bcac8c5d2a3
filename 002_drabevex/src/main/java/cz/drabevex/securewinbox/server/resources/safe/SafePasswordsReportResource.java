/*
 * Builds a JSON report on the latest password of each account in one safebox, or in every box
 * listed under a safebox group, with entropy and crack-time estimates and duplicate detection.
 * safePasswords picks the starting box and passes shared counters and a hash-to-duplicity map to
 * reportResults. reportResults decrypts each account's last password with a box key cached per
 * thread, scores it, replaces it with its SHA-256 hex and groups accounts by that hash. After
 * sorting, each account row gets its duplicate count and feeds statistics into the ParentData of
 * its box and group, and box rows are inserted ahead of their first child row.
 * duplicatePasswordsResult then turns the hash map into lists of account ids keyed by duplicity
 * id.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.crypto.PasswordEntropy;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.core.ex.InvalidSafeBoxKeyException;
import cz.drabevex.passwords.manager.DecryptedBoxKey;
import cz.drabevex.passwords.manager.DecryptedUserKeyPair;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.api.PasswordEntropyService;
import cz.drabevex.securewinbox.beans.PasswordsReportResult;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Password;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.ex.InvalidAttributeException;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.apache.commons.codec.digest.DigestUtils;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Provides report on passwords in user's safeboxes ...
 */
@Component
@Scope("prototype")
public class SafePasswordsReportResource extends AbstractSafePasswordsReportResource {
    /**
     * Caps each duplicate-id list sent to the client. Longer lists are cut to this many ids plus
     * one negative entry that holds the full count.
     */
    private static final int DUPLICATE_PASSWORDS_LIMIT = 200;

    @Resource
    private PasswordManager<Integer, Integer, User> passwordManager;
    @Resource
    private PasswordEntropyService entropyService;

    @Get
    public Representation safePasswords() throws InvalidAttributeException {
        // The safeBoxId attribute is optional. Without it the report starts at the root box id.
        Integer safeBoxId = ResourceUtil.idAttr(getRequest(), "safeBoxId", boxService.getRootBoxId());
        Box rootBox = boxService.loadSafeBox(safeBoxId);
        // These three objects are shared with the stream steps in reportResults: a counter of
        // passwords whose box key could not be decrypted, the next duplicity id (starting at 1),
        // and the map from password hash to the accounts that use it.
        AtomicInteger inaccessiblePasswords = new AtomicInteger();
        AtomicInteger duplicityIdIterator = new AtomicInteger(1);
        Map<String, PasswordDuplicity> passwordDuplicities = new ConcurrentHashMap<>(1000);
        // "result" must be built first, because building it fills passwordDuplicities, which
        // "duplicatePasswords" then reads.
        putResult("result", reportResults(rootBox, passwordDuplicities, inaccessiblePasswords, duplicityIdIterator));
        putResult("duplicatePasswords", duplicatePasswordsResult(passwordDuplicities));
        // Inaccessible passwords do not fail the request. They only add one localized warning with
        // their count.
        if (inaccessiblePasswords.intValue() > 0) {
            messages.addWarning(Localized.msg("m:passwords.report.inaccessiblePasswords", inaccessiblePasswords.intValue()));
        }
        System.gc();
        // save last visited page
        userPropertiesService.saveLastPage(getRequest(), "safe-reports.page#passwords-report/");
        return jsonResult();
    }

    /**
     * The output is keyed by duplicity id rather than by hash, so no hash is returned. Hashes used
     * by a single account are dropped in addDuplicity.
     */
    private Map<Integer, Collection<Integer>> duplicatePasswordsResult(Map<String, PasswordDuplicity> passwordDuplicities) {
        Map<Integer, Collection<Integer>> ret = new HashMap<>();
        passwordDuplicities.values().forEach(val -> addDuplicity(val, ret));
        return ret;
    }

    private void addDuplicity(PasswordDuplicity val, Map<Integer, Collection<Integer>> ret) {
        int size = val.ids.size();
        // A size of 1 means the only user of the password is the account itself, so it is not a
        // duplicate.
        if (size > 1) {
            if (size > DUPLICATE_PASSWORDS_LIMIT) {
                // Example: 250 accounts share one password. The entry holds the first 200 ids
                // followed by -250; the negative value tells the client that the list was cut and
                // how long it was.
                List<Integer> retList = val.ids.subList(0, DUPLICATE_PASSWORDS_LIMIT);
                retList.add(-size);
                ret.put(val.duplicityId, retList);
            } else {
                ret.put(val.duplicityId, val.ids);
            }
        }
    }

    /**
     * Returns account rows interleaved with box rows, each box placed just before its children.
     * The decrypted user key pair stays open for the whole pipeline and is closed by
     * try-with-resources, while the box keys cached per thread are closed in the finally block.
     */
    private List<PasswordsReportResult> reportResults(Box rootBox, Map<String, PasswordDuplicity> passwordDuplicities, AtomicInteger inaccessiblePasswords, AtomicInteger duplicityIdIterator) {
        AccessCode<User> accessCode = getRequestAccessCode();
        User cu = accessCode.getUser();
        Locale currentLocale = new Locale(userService.getUserLocale(currentUser()));
        List<Box> boxes;
        // A group expands to the boxes that listAllByUser returns for the current user under it. A
        // plain safebox reports only itself.
        if (rootBox.getType() == BoxType.SAFEBOX_GROUP) {
            boxes = boxService.listAllByUser(cu, rootBox, cu);
        } else {
            // safebox
            boxes = Collections.singletonList(rootBox);
        }
        // Orders follow the list order of the boxes. They are later used as the primary sort key
        // and as the lookup that decides whether a box row has already been emitted.
        Map<Integer, ParentData> parents = createParentsMap(boxes);
        ConcurrentHashMap<Long, DecryptedBoxKey<Integer, User>> cachedBoxKeys = new ConcurrentHashMap<>();
        try (DecryptedUserKeyPair<User> decryptedUserKeyPair = passwordManager.decryptUserKeyPair(accessCode)) {
            // The sort is a barrier: every account has passed loadStats before markDuplicates
            // runs, so each hash's id list is complete when its size is read. Collecting once
            // before flatMap makes all aggregate calls finish first, so box rows carry their final
            // sums.
            return accountService
                    .listSafeAccounts(boxes)
                    .parallelStream()
                    // create partial result - missing domain and owner
                    .map(account -> convertResult(account, cu, parents))
                    // add some additional result data
                    .peek(res -> loadStats(res, currentLocale, passwordDuplicities, decryptedUserKeyPair, cachedBoxKeys, inaccessiblePasswords, duplicityIdIterator))
                    // remove those where password has not been set
                    .filter(res -> res.isHasPassword())
                    // sort the result
                    .sorted(Comparator
                        .comparing(PasswordsReportResult::getOrder)
                        .thenComparing(PasswordsReportResult::getnotNullEntropy))
                    .sequential()
                    .peek(res -> markDuplicates(res, passwordDuplicities))
                    // aggregate passwords data in parents
                    .peek(res -> aggregate(res, parents))
                    // collect the result so parents are available
                    .collect(Collectors.toList())
                    .stream()
                    // for sorting the parents must be inserted before all children
                    .flatMap(res -> mergeInParent(res, cu, parents)).collect(Collectors.toList());
        } finally {
            // explicitly close all cached box keys
            cachedBoxKeys.values().stream().forEach(boxKey -> boxKey.doClose());
        }
    }


    /**
     * Gives each box an order of 1, 2, 3 and so on in the order listAllByUser returned them, and
     * indexes the data by box id. Sorting by these orders keeps each box's accounts next to each
     * other.
     */
    private Map<Integer, ParentData> createParentsMap(List<Box> boxes) {
        Map<Integer, ParentData> parents = new ConcurrentHashMap<>(boxes.size());
        AtomicInteger ordering = new AtomicInteger(1);
        boxes
            .stream()
                .map(ParentData::new).peek(data -> data.initOrder(ordering))
                .forEach(data -> {ParentData previous = parents.put(data.box.getId(), data);;});
        return parents;
    }

    /**
     * Aggreagate statistics to both safebox, and its parent if exists
     */
    private void aggregate(PasswordsReportResult res, Map<Integer, ParentData> parents) {
        // Only results with an entropy are counted. Accounts whose box key failed to decrypt keep
        // a null entropy, so they are skipped here.
        ParentData parentSafeBox = parents.get(res.getParentId());
        if (parentSafeBox != null && res.getEntropy() != null) {
            // aggregate
            parentSafeBox.inc(res);
            // Each result is added to its own safebox and, one level up, to that box's parent
            // group when the group is in the map. Higher ancestors are not updated.
            Integer parentGroupId = parentSafeBox.box.getParentId();
            if (parentGroupId != null) {
                if (parents.containsKey(parentGroupId)) {
                    // has parent
                    ParentData groupData = parents.get(parentGroupId);
                    // aggregate
                    groupData.inc(res);
                }
            }
        }
    }

    /**
     * Expects results sorted by box order, so all children of a box are adjacent. The first child
     * of an unvisited box emits the box row first, and later siblings pass through alone. Example:
     * group G with order 1 contains safebox S with order 2. The first account of S yields G, S and
     * the account; the next account in S yields only itself.
     */
    private Stream<PasswordsReportResult> mergeInParent(PasswordsReportResult res, User cu, Map<Integer, ParentData> parents) {
        ParentData parentSafeBox = parents.get(res.getParentId());
        if (parentSafeBox != null) {
            if (parentSafeBox.visited) {
                // the parent is already in the stream, the children are in correct position
                return Stream.of(res);
            } else {
                // parent must be inserted before first child as the last one (i.e. just after current child line must be the parent for possible next siblings
                Integer parentGroupId = parentSafeBox.box.getParentId();
                // A box with no parent id, or whose group is missing from the map, gets a row with
                // no parent box.
                if (parentGroupId != null) {
                    if (parents.containsKey(parentGroupId)) {
                        // has parent
                        ParentData groupData = parents.get(parentGroupId);
                        // create the parent result
                        PasswordsReportResult parentRes = convertBox(parentSafeBox, cu, groupData.box);
                        if (groupData.visited) {
                            /**
                             * The parent safebox should be inserted after <b>group box</b>,
                             * group parent is already visited and inserted
                             */
                            return Stream.of(parentRes, res);
                        } else {
                            /**
                             * Both parent group box and safebox must be inserted, group parent is not yet visited.
                             * The group box is marked as visited when creating its result.
                             */
                            return Stream.of(convertBox(groupData, cu, null), parentRes, res);
                        }
                    } else {
                        // parent group is not allowed to the user
                        return Stream.of(convertBox(parentSafeBox, cu, null), res);
                    }
                } else {
                    // there is no parent group (top most level safebox)
                    return Stream.of(convertBox(parentSafeBox, cu, null), res);
                }
            }
        } else {
            // no parent => skip the child
            return Stream.empty();
        }
    }

    /**
     * Box rows show the lowest entropy among the counted children. They also show how many
     * children have a shared password, or null when none do.
     */
    private PasswordsReportResult convertBox(ParentData data, User cu, Box parent) {
        // mark as visited so it is not inserted again
        data.visited = true;
        String domain = getBoxDomainName(cu, data.box);
        String owner = getOwnerFullname(cu, data.box);
        PasswordsReportResult res = new PasswordsReportResult(data.box, domain, owner, parent, data.order);
        res.setEntropy(data.getMinEntropy());
        res.setDuplicity(data.getDuplicityCount());
        return res;
    }

    /**
     * Account rows get empty domain and owner strings. The order copied from the account's box is
     * the primary sort key that keeps the accounts of one box together.
     */
    private PasswordsReportResult convertResult(SafeAccount account, User cu, Map<Integer, ParentData> parents) {
        ParentData parentData = parents.get(account.getParentId());
        Box parent = parentData.box;
        String domain = "";
        String owner = "";
        return new PasswordsReportResult(account, "", "", parent, parentData.order);
    }

    private void loadStats(PasswordsReportResult result, Locale locale, Map<String, PasswordDuplicity> passwords, DecryptedUserKeyPair<User> decryptedKeyPair, ConcurrentHashMap<Long, DecryptedBoxKey<Integer, User>> cachedBoxKeys, AtomicInteger inaccessiblePasswords, AtomicInteger duplicityIdIterator) {
        // Only the latest password record of the account is examined. Accounts without one are not
        // marked as having a password, so the filter in reportResults drops them.
        Password password = accountService.getPasswordRecord(accountService.getLastPasswordId(result.getId()));
        if (password != null) {
            result.setHasPassword(true);
            result.setLastChange(password.getCreated());
            result.setUsername(password.getUsername());

            String decryptedPasswd;
            try {
                // The try block closes the key after each password. getCachedBoxKey has switched
                // off its auto-close, so the same key can serve the next account of the same box
                // on this thread.
                try (DecryptedBoxKey<Integer, User> boxKey = getCachedBoxKey(cachedBoxKeys, result.getParentId(), decryptedKeyPair)) {
                    decryptedPasswd = passwordManager.getDecryptedPassword(result.getId(), password.getId(), boxKey);
                    // An empty decrypted password is treated like no password, so the filter in
                    // reportResults removes the account.
                    if (decryptedPasswd.isEmpty()) {
                        result.setHasPassword(false);
                        decryptedPasswd = null;
                    } else {
                        PasswordEntropy estimate = entropyService.estimate(decryptedPasswd, locale);
                        result.setEntropy(estimate.getEntropy());
                        result.setTimeToCrackOffline(estimate.getTimeToCrackOffline());
                        result.setTimeToCrackOnline(estimate.getTimeToCrackOnline());
                        // Only the hash is kept beyond this point. Equal passwords give equal hex
                        // strings, and that is what groups duplicates in the map.
                        String shaPasswd = DigestUtils.sha256Hex(decryptedPasswd);
                        // hide the decrypted password
                        decryptedPasswd = null;
                        result.setPassword(shaPasswd);
                        // The first account with a given hash creates its entry and takes the next
                        // duplicity id.
                        if (!passwords.containsKey(shaPasswd)) {
                            passwords.put(shaPasswd, new PasswordDuplicity(duplicityIdIterator));
                        }
                        passwords.get(shaPasswd).ids.add(result.getId());
                    }
                }
            } catch (InvalidSafeBoxKeyException e) {
                // The account stays in the report with hasPassword true but no entropy, so it is
                // listed but not aggregated into box statistics.
                inaccessiblePasswords.incrementAndGet();
            }
        }
    }

    /**
     * Keeps at most one decrypted box key per thread, keyed by thread id. The key is reused while
     * consecutive accounts on that thread belong to the same box, and replaced when the box
     * changes.
     */
    private DecryptedBoxKey<Integer, User> getCachedBoxKey(ConcurrentHashMap<Long, DecryptedBoxKey<Integer, User>> cachedBoxKeys, Integer boxId, DecryptedUserKeyPair<User> decryptedKeyPair) {
        Long threadId = Thread.currentThread().getId();
        // one cached key per worker thread
        DecryptedBoxKey<Integer, User> boxKey = cachedBoxKeys.get(threadId);
        if (boxKey != null) {
            if (boxKey.getSafebox().equals(boxId)) {
                // the key safebox IDs are equals (but they are not the same objects)
                return boxKey;
            } else {
                // close the old cached key itself(!)
                boxKey.doClose();
                boxKey = null;
                // Removing the closed key here leaves only open keys in the map for the finally
                // block in reportResults to close.
                cachedBoxKeys.remove(threadId);
            }
        }
        // use the PasswordManager directly(!)
        boxKey = passwordManager.loadBoxKey(boxId, decryptedKeyPair);
        /**
         * Do not discard so the instance can be reused.
         */
        boxKey.setAutoClose(false);
        cachedBoxKeys.put(threadId, boxKey);
        return boxKey;
    }

    /**
     * Runs after sorting, when every hash list is complete. The duplicity value counts the account
     * itself, so 1.0 means unique. Only shared passwords get a duplicity id, which matches the key
     * in duplicatePasswords.
     */
    private void markDuplicates(PasswordsReportResult result, Map<String, PasswordDuplicity> passwords) {
        if (result.getPassword() != null) {
            PasswordDuplicity passwordDuplicity = passwords.get(result.getPassword());
            int duplicates = passwordDuplicity.ids.size();
            result.setDuplicity((double) duplicates);
            if (duplicates > 1) {
                result.setDuplicityId(passwordDuplicity.duplicityId);
            }
            // hide the SHA-256 hash, it was already collected resultant duplicates
            result.setPassword(null);
        }
    }

    /**
     * Per-box accumulator used for box rows. order positions the box in the sort, and visited
     * records whether its row has been emitted. The sums, the minimum and the counters are filled
     * by inc from child account rows.
     */
    private static class ParentData {
        final Box box;
        int order = -1;
        boolean visited = false;
        double entropySum = 0.0;
        Double entropyMin = null;
        double duplicitySum = 0.0;
        int duplicityCount = 0;
        int count = 0;

        ParentData(Box box) {
            this.box = box;
        }

        void initOrder(AtomicInteger ordering) {
            order = ordering.getAndIncrement();
        }

        /**
         * aggregate passes only results with a non-null entropy, and markDuplicates has already
         * set their duplicity, because a result with an entropy always has a hash.
         */
        void inc(PasswordsReportResult res) {
            Double entropy = res.getEntropy();
            Double duplicity = res.getDuplicity();
            entropySum += entropy;
            duplicitySum += duplicity;
            if (entropyMin == null || entropy < entropyMin) {
                entropyMin = entropy;
            }
            // only count if there really is a duplicity, take care about reference to itself
            if (duplicity != null && duplicity > 1.0) {
                ++duplicityCount;
            }
            ++count;
        }

        /**
         * Returns null instead of dividing by zero when no child was counted.
         */
        Double getAvgEntropy() {
            return (count > 0) ? (entropySum / (double) count) : null;
        }

        Double getAvgDuplicity() {
            return (count > 0) ? (duplicitySum / (double) count) : null;
        }

        Double getMinEntropy() {
            return entropyMin;
        }

        /**
         * Zero is reported as null, so a box without shared passwords shows no duplicity value.
         */
        Double getDuplicityCount() {
            if (duplicityCount > 0) {
                return (double) duplicityCount;
            } else {
                return null;
            }
        }

    }

    /**
     * Represents one group of accounts that share the same password hash. Its id comes from the
     * request's counter when the group is created and is the key used in the duplicatePasswords
     * output.
     */
    public static class PasswordDuplicity {
        final int duplicityId;

        public PasswordDuplicity(AtomicInteger duplicityIdIterator) {
            this.duplicityId = duplicityIdIterator.getAndIncrement();
        }

        /**
         * Ids of every account whose latest password has this hash, including the account that
         * created the entry.
         */
        List<Integer> ids = new ArrayList<>();
    }
}
