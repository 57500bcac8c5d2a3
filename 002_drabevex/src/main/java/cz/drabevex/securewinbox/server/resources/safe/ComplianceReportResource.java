/*
 * Builds a password compliance report over the safe boxes chosen in a submitted form and answers
 * with it as JSON, an XLSX workbook or a Jasper PDF. doProcessForm calls processReport, which runs
 * reportResults to collect the boxes, decrypt each account's latest password with a box key cached
 * per thread, score it and hash it with SHA-256 for duplicate detection, then total the results
 * per parent box. processReport puts the records, parent rows, tag and profile usage, stats and
 * duplicate groups into the result, then picks the export. processForm returns the representation
 * stored in the report field in place of the superclass's answer.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.crypto.PasswordEntropy;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.core.ex.InvalidSafeBoxKeyException;
import cz.drabevex.passwords.manager.DecryptedBoxKey;
import cz.drabevex.passwords.manager.DecryptedUserKeyPair;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.poi.RowMapping;
import cz.drabevex.securewinbox.api.PasswordEntropyService;
import cz.drabevex.securewinbox.api.ResourceBundleProvider;
import cz.drabevex.securewinbox.beans.ComplianceAssignment;
import cz.drabevex.securewinbox.beans.ComplianceProfileUsage;
import cz.drabevex.securewinbox.beans.ComplianceReportParameters;
import cz.drabevex.securewinbox.beans.ComplianceReportResult;
import cz.drabevex.securewinbox.beans.ComplianceReportScope;
import cz.drabevex.securewinbox.beans.ComplianceReportStats;
import cz.drabevex.securewinbox.beans.SafeSearchResult;
import cz.drabevex.securewinbox.beans.TagUsage;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.ComplianceProfile;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Password;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Tag;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.ex.InvalidParameterException;
import cz.drabevex.securewinbox.forms.ComplianceReportForm;
import cz.drabevex.securewinbox.server.resources.AbstractFormResource;
import cz.drabevex.securewinbox.services.AccountService;
import cz.drabevex.securewinbox.services.ComplianceProfileService;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.services.LicenseService;
import cz.drabevex.securewinbox.services.TagService;
import cz.drabevex.securewinbox.services.UserPropertiesService;
import cz.drabevex.securewinbox.services.WhiteBoxService;
import cz.drabevex.securewinbox.utils.ResourceUtil;
import cz.drabevex.securewinbox.utils.UserUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.util.Series;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Form resource for the compliance report; prototype scope gives each bean lookup a new instance
 * and so its own report field.
 */
@Component
@Scope("prototype")
public class ComplianceReportResource extends AbstractFormResource<ComplianceReportParameters> {

    /**
     * Cap on how many record ids one duplicate group lists in the duplicatePasswords result; a
     * larger group is cut to this many ids plus one negative count marker.
     */
    private static final int DUPLICATE_PASSWORDS_LIMIT = 200;
    /**
     * Decrypts the user's key pair, loads box keys and decrypts stored passwords in calcStats.
     */
    @Resource
    private PasswordManager<Integer, Integer, User> passwordManager;
    @Resource
    private AccountService accountService;
    @Resource
    private TagService tagService;
    @Resource
    private PasswordEntropyService entropyService;
    @Resource
    protected UserPropertiesService userPropertiesService;
    @Resource
    protected WhiteBoxService whiteBoxService;
    @Resource
    protected ComplianceProfileService complianceProfileService;
    @Resource
    private FilePathProvider pathProvider;
    @Resource
    private ResourceBundleProvider bundleProvider;
    @Resource
    private LicenseService licenseService;
    @Resource
    private DomainService domainService;

    /** The report processForm sends: the JSON result or an export of it. */
    private Representation report;

    /**
     * Re-keys the hash-keyed duplicity groups by their numeric duplicityId, so the password hashes
     * never reach the response; groups with a single record are dropped by addDuplicity.
     */
    private Map<Integer, Collection<Integer>> duplicatePasswordsResult(Map<String, PasswordDuplicity> passwordDuplicities) {
        Map<Integer, Collection<Integer>> ret = new HashMap<>();
        passwordDuplicities.values().forEach(val -> addDuplicity(val, ret));
        return ret;
    }

    /**
     * Only groups shared by two or more records are added. A group of 2 to 200 ids goes in
     * unchanged; a group of 250 ids goes in as its first 200 ids followed by -250, so a reader can
     * tell the list is truncated and still learn the full size.
     */
    private void addDuplicity(PasswordDuplicity val, Map<Integer, Collection<Integer>> ret) {
        int size = val.ids.size();
        if (size > 1) {
            if (size > DUPLICATE_PASSWORDS_LIMIT) {
                List<Integer> retList = val.ids.subList(0, DUPLICATE_PASSWORDS_LIMIT);
                retList.add(-size);
                ret.put(val.duplicityId, retList);
            } else {
                ret.put(val.duplicityId, val.ids);
            }
        }


    }

    /**
     * Bundles everything one report run yields for the JSON result and the exports; tag and
     * profile usage are sorted once in the constructor, the other parts are kept as given.
     */
    public static class ReportResult {

        /**
         * Records that survived filtering, in the order chosen by getComparator.
         */
        private List<ComplianceReportResult> records;
        /**
         * Box id to a box row holding that box's aggregated minimum entropy and shared-password
         * count.
         */
        private Map<Integer, ComplianceReportResult> parents;
        /**
         * SHA-256 hex of a password to the group of records that use it.
         */
        private final Map<String, PasswordDuplicity> passwordDuplicities;
        private final List<TagUsage> tagUsage;
        private final List<ComplianceProfileUsage> profileUsage;
        private ComplianceReportStats stats;

        public ReportResult(List<ComplianceReportResult> records, Map<Integer, ComplianceReportResult> parents, Map<String, PasswordDuplicity> passwordDuplicities, Collection<TagUsage> tagUsage, Collection<ComplianceProfileUsage> profileUsage, ComplianceReportStats stats) {
            this.records = records;
            this.parents = parents;
            this.passwordDuplicities = passwordDuplicities;
            this.tagUsage = sortTags(tagUsage);
            this.profileUsage = sortProfiles(profileUsage);
            this.stats = stats;
        }

        /**
         * Copies the usage into a new list sorted by count, highest first, with ties broken by
         * profile name. Example: B with 5, A with 5, C with 9 sort as C, A, B.
         */
        public List<ComplianceProfileUsage> sortProfiles(Collection<ComplianceProfileUsage> collection) {
            List<ComplianceProfileUsage> list = new ArrayList<>(collection);
            Collections.sort(list, (a, b) -> {
                int ret = b.getCount() - a.getCount();
                if (ret == 0) {
                    ret = a.getProfile().getName().compareTo(b.getProfile().getName());
                }
                return ret;
            });
            return list;
        }

        /**
         * Same ordering as sortProfiles for tags: count descending, then tag name ascending.
         */
        public List<TagUsage> sortTags(Collection<TagUsage> collection) {
            List<TagUsage> list = new ArrayList<>(collection);
            Collections.sort(list, (a, b) -> {
                int ret = b.getCount() - a.getCount();
                if (ret == 0) {
                    ret = a.getTag().getName().compareTo(b.getTag().getName());
                }
                return ret;
            });
            return list;
        }

        public List<ComplianceReportResult> getRecords() {
            return records;
        }

        public Map<Integer, ComplianceReportResult> getParents() {
            return parents;
        }

        public Collection<TagUsage> getTagUsage() {
            return tagUsage;
        }

        public Map<String, PasswordDuplicity> getPasswordDuplicities() {
            return passwordDuplicities;
        }

        public ComplianceReportStats getStats() {
            return stats;
        }

        public Collection<ComplianceProfileUsage> getProfileUsage() {
            return profileUsage;
        }

    }

    /**
     * Collects the boxes, builds a result per account, scores and filters them, then computes
     * stats and scope. inaccessiblePasswords is incremented for each password whose box key fails,
     * and duplicityIdIterator numbers the duplicate groups; both are owned by processReport.
     */
    private ReportResult reportResults(ComplianceReportParameters parameters, AtomicInteger inaccessiblePasswords, AtomicInteger duplicityIdIterator) {
        AccessCode<User> accessCode = getRequestAccessCode();
        User cu = accessCode.getUser();

        final Locale currentLocale = new Locale(userService.getUserLocale(currentUser()));
        // 1000 * 3600 * 24 = 86,400,000 ms; the long literal keeps the product from overflowing
        // int.
        final long MS_PER_DAY = 1000L * 3600L * 24L;
        // The report is evaluated as of now plus offsetDays; offsetDays 30 adds 2,592,000,000 ms,
        // and this shifted time is what checkPasswordCompliance and the stats receive.
        final Date calcTime = new Date(new Date().getTime() + parameters.getOffsetDays() * MS_PER_DAY);
        ComplianceReportStats stats = new ComplianceReportStats(calcTime);
        stats.setLicensedTo(licenseService.getLicenseCustomer());
        Map<Integer, Box> boxMap = new HashMap<>();

        // list all boxes
        // expand virtual boxes into real children
        for (Integer boxId : parameters.getBoxes()) {
            // A SAFEBOX_GROUP id stands for the boxes listAllByUser returns for it; keying boxMap
            // by id keeps a box chosen both directly and through a group only once.
            Box box = boxService.get(boxId);
            if (box.getType() == BoxType.SAFEBOX_GROUP) {
                List<Box> groupBoxes = boxService.listAllByUser(cu, box, cu);
                for (Box groupBox : groupBoxes) {
                    boxMap.put(groupBox.getId(), groupBox);
                }
            } else {
                boxMap.put(box.getId(), box);
            }
        }
        // add white envelope
        List<Box> boxes = new ArrayList<>(boxMap.values());
        // The white envelope is appended after the map is copied, and only when requested and the
        // user has one.
        if (parameters.isIncludeWhiteEnvelope()) {
            Box whiteBox = whiteBoxService.getWhiteBox(cu.getId());
            if (whiteBox != null) {
                boxes.add(whiteBox);
            }
        }
        // Must run before the stream, since convertResult and aggregate look up each account's
        // parent here.
        Map<Integer, ParentData> parents = createParentsMap(boxes);
        // Shared by the stream stages; ConcurrentHashMap makes each put and compute atomic per
        // key.
        Map<Integer, Tag> tagCache = new ConcurrentHashMap<>(100);
        Map<Integer, TagUsage> tagUsage = new ConcurrentHashMap<>(100);
        Map<Integer, ComplianceProfileUsage> profileUsage = new ConcurrentHashMap<>(100);
        // Thread id to the box key that thread last used; every key left here is closed in the
        // finally block.
        ConcurrentHashMap<Long, DecryptedBoxKey<Integer, User>> cachedBoxKeys = new ConcurrentHashMap<>();
        Map<String, PasswordDuplicity> passwordDuplicities = new ConcurrentHashMap<>(1000);
        int passed = 0;
        // The user's key pair is decrypted once for the whole run and closed when the try block
        // ends, whether the report succeeds or throws.
        try (DecryptedUserKeyPair<User> decryptedUserKeyPair = passwordManager.decryptUserKeyPair(accessCode)) {
            // Order matters: calcStats sets hasPassword, so the password filter must follow it;
            // sorted must see every element before emitting any, so markDuplicates reads each
            // group at its final size after all calcStats calls have registered their hashes;
            // markDuplicates sets duplicity before aggregate adds it to the box totals.
            List<ComplianceReportResult> records = accountService
                .listSafeAccounts(boxes)
                .parallelStream()
                .map(account -> convertResult(account, cu, parents, tagCache))
                .filter(res -> hasTagsOrProfiles(res, parameters.getIncludeTags(), parameters.getIncludeProfiles(), parents))
                .peek(res -> calcStats(res, currentLocale, passwordDuplicities, decryptedUserKeyPair, cachedBoxKeys, calcTime, inaccessiblePasswords, duplicityIdIterator))
                // filter out records without password
                .filter(res -> res.isHasPassword())
                .peek(res -> updateUsageStats(res, tagUsage, profileUsage))
                .sorted(getComparator(parameters.getSortColumn(), parameters.getSortOrder()))
                .sequential()
                .peek(res -> markDuplicates(res, passwordDuplicities))
                .peek(res -> aggregate(res, parents))
                .collect(Collectors.toList())
                .stream().collect(Collectors.toList());
            // Stats are updated before the FAILED filter below, so the totals cover every record
            // with a password even when only failed rows are listed.
            ResourceBundle localizedMessages = bundleProvider.getBundle(currentUser());
            stats.setMessages(localizedMessages);
            stats.update(records);
            stats.finished();
            // Paths are built for the ids as selected, group ids included, to describe the
            // report's scope.
            List<String> rootPaths = getRootPaths(parameters.getBoxes(), parents, cu);
            stats.setScope(new ComplianceReportScope(parameters, rootPaths, tagService.getNames(parameters.getIncludeTags(), cu), complianceProfileService.getNames(parameters.getIncludeProfiles())));
            // FAILED keeps only records whose isErr is true.
            if (parameters.getIncludedResults() == ComplianceReportForm.IncludedResults.FAILED) {
                records.removeIf(r -> (r.isErr() == false));
            }
            // Box rows are converted only now, after aggregate has filled every ParentData.
            return new ReportResult(records, convert(parents, cu), passwordDuplicities, tagUsage.values(), profileUsage.values(), stats);

        } finally {
            // getCachedBoxKey turns off auto-close, so each box key still cached must be closed
            // here, including when the report throws.
            cachedBoxKeys.values().stream().forEach(boxKey -> boxKey.doClose());
        }
    }

    /**
     * Sorts by the chosen column with the record name as tie-break; a column the switch does not
     * list falls back to name then parent id. DESCENDING reverses the whole comparator, tie-break
     * included.
     */
    private Comparator<? super ComplianceReportResult> getComparator(ComplianceReportForm.SortColumn sortColumn, ComplianceReportForm.SortOrder sortOrder) {
        Comparator<ComplianceReportResult> res = null;

        switch (sortColumn) {
            case CHANGED_BY:
                res = Comparator.comparing(ComplianceReportResult::getUsername).thenComparing(SafeSearchResult::getName);
                break;
            case ENTROPY:
                // Records whose box key failed have no entropy; nullsFirst puts them first in
                // ascending order instead of throwing.
                res = Comparator.comparing(ComplianceReportResult::getEntropy, Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing(SafeSearchResult::getName);
                break;
            case LENGTH:
                res = Comparator.comparing(ComplianceReportResult::getLen).thenComparing(SafeSearchResult::getName);
                break;
            case TIME_SINCE_CHANGE:
                res = Comparator.comparing(ComplianceReportResult::getChangeDays).thenComparing(SafeSearchResult::getName);
                break;
        }

        // Reached for any sort column the switch above does not handle.
        if (res == null) {
            res = Comparator.comparing(ComplianceReportResult::getName).thenComparing(ComplianceReportResult::getParentId);
        }

        if (sortOrder == ComplianceReportForm.SortOrder.DESCENDING) {
            res = res.reversed();
        }

        return res;
    }

    /**
     * Display paths for the selected box ids; an id missing from parents yields null from getPath
     * and is skipped.
     */
    private List<String> getRootPaths(List<Integer> roots, Map<Integer, ParentData> parents, User cu) {
        List<String> paths = new ArrayList<>(roots.size());
        for (Integer boxId : roots) {
            String path = getPath(boxId, parents, cu);
            if (path != null) {
                paths.add(path);
            }
        }
        return paths;
    }

    /**
     * Returns null when the box is not in parents. The parent's path is prefixed, joined with a
     * backslash, only when the parent id passes boxService.isRootBoxId and its own path is found;
     * otherwise just the formatted box name. Example: parent path "Finance" and box "Prod" give
     * "Finance\Prod".
     */
    private String getPath(Integer boxId, Map<Integer, ParentData> parents, User cu) {
        ParentData parentData = parents.get(boxId);
        if (parentData == null) {
            return null;
        }
        Box box = parentData.box;
        if (box.getParentId() != null && boxService.isRootBoxId(box.getParentId())) {
            String parentPath = getPath(box.getParentId(), parents, cu);
            if (parentPath != null) {
                return parentPath + "\\" + formatBoxName(box, cu);
            }
        }
        return formatBoxName(box, cu);
    }

    /**
     * A private box owned by another user gets the owner's display name in parentheses after its
     * name, so same-named private boxes of different users can be told apart.
     */
    private String formatBoxName(Box box, User cu) {
        if (box.getPrivateBox() && ValueUtil.isNotEqual(box.getOwnerUserId(), cu.getId())) {
            return box.getName() + " (" + userService.getReadOnly(box.getOwnerUserId()).getDisplayName() + ")";
        }
        return box.getName();
    }

    /**
     * Called only for records that have a password, so the usage counts ignore records without
     * one.
     */
    private void updateUsageStats(ComplianceReportResult res,
        Map<Integer, TagUsage> tagUsage,
        Map<Integer, ComplianceProfileUsage> profileUsage) {
        updateTagUsage(tagUsage, res.recordTags());
        updateProfileUsage(profileUsage, res.complianceAssignments());
    }

    /**
     * Both conditions must hold, and an empty set means no restriction on that side. Example:
     * includeTags {3} and no profiles keeps a record only if one of its tags has id 3. Tags are
     * reloaded from tagService by record id here.
     */
    private boolean hasTagsOrProfiles(ComplianceReportResult res, Set<Integer> includeTags, Set<Integer> includeProfiles, Map<Integer, ParentData> parents) {

        List<Tag> tags = tagService.listBoxTags(res.getId());

        boolean ret = includeTags.isEmpty() || includesAnyTag(tags, includeTags);
        ret &= (includeProfiles.isEmpty() || res.hasAnyComplianceProfile(includeProfiles));
        return ret;
    }


    private boolean includesAnyTag(List<Tag> tags, Set<Integer> includeTags) {
        for (Tag tag : tags) {
            if (includeTags.contains(tag.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * One box row per parents entry, keyed by box id, with the parent Box looked up in the same
     * map.
     */
    private Map<Integer, ComplianceReportResult> convert(Map<Integer, ParentData> parents, User cu) {
        return parents.entrySet()
            .stream()
            .collect(
                Collectors.toMap(
                    Map.Entry::getKey,
                    entry -> convertBox(entry.getValue(), cu, parents)
                )
            );
    }

    /**
     * Numbers the boxes from 1 in list order for the rows' order field. A parent id that is not
     * the root box id and not yet present is added with its Box from boxService and order left at
     * -1; only one level up is added. A box listed after being added as a parent replaces that
     * entry with a numbered one.
     */
    private Map<Integer, ParentData> createParentsMap(List<Box> boxes) {
        Map<Integer, ParentData> parents = new ConcurrentHashMap<>(boxes.size());

        // AtomicInteger only because a lambda must capture the counter.
        AtomicInteger ordering = new AtomicInteger(1);
        Integer rootBoxId = boxService.getRootBoxId();
        boxes.stream()
            .map(ParentData::new)
            .peek(data -> data.initOrder(ordering))
            .forEach(data -> {
                parents.put(data.box.getId(), data);
                Integer parentId = data.box.getParentId();
                if (parentId != null && !parentId.equals(rootBoxId)) {
                    ParentData parent = parents.get(parentId);
                    // Ensures getParentBox and aggregate can find the direct parent of each listed
                    // box.
                    if (parent == null) {
                        // ensure that also parents that were not in search results will be present
                        parents.put(parentId, new ParentData(boxService.get(parentId)));
                    }
                }
            });
        return parents;
    }

    /**
     * Only records with an entropy, whose password was decrypted, are counted; each adds to its
     * own box and, when present in parents, to that box's parent, so a group row totals its boxes'
     * records. Higher ancestors are not updated.
     */
    private void aggregate(ComplianceReportResult res, Map<Integer, ParentData> parents) {
        ParentData parentSafeBox = parents.get(res.getParentId());
        if (parentSafeBox != null && res.getEntropy() != null) {
            parentSafeBox.inc(res);
            Integer parentGroupId = parentSafeBox.box.getParentId();
            // containsKey guards against parent ids that createParentsMap skipped, such as the
            // root box id.
            if (parentGroupId != null && parents.containsKey(parentGroupId)) {
                ParentData groupData = parents.get(parentGroupId);
                groupData.inc(res);
            }
        }
    }

    /**
     * Box row for one ParentData, with the parent Box found through the map or null.
     */
    private ComplianceReportResult convertBox(ParentData data, User cu, Map<Integer, ParentData> parents) {
        Box parentBox = getParentBox(data.box, parents);
        return convertBox(data, cu, parentBox);
    }

    /**
     * Null when the box has no parent id or its parent is not in parents.
     */
    private Box getParentBox(Box box, Map<Integer, ParentData> parents) {
        Integer parentId = box.getParentId();
        if (parentId == null) {
            return null;
        }
        ParentData parent = parents.get(parentId);
        if (parent != null) {
            return parent.box;
        } else {
            return null;
        }
    }

    /**
     * Box rows carry the domain and owner name, the minimum entropy over their records and the
     * number of their records whose password is shared, null when none.
     */
    private ComplianceReportResult convertBox(ParentData data, User cu, Box parent) {
        data.visited = true;
        String domain = getBoxDomainName(cu, data.box);
        String owner = getOwnerFullname(cu, data.box);
        ComplianceReportResult res = new ComplianceReportResult(data.box, domain, owner, parent, data.order);
        res.setEntropy(data.getMinEntropy());
        res.setDuplicity(data.getDuplicityCount());
        return res;
    }

    /**
     * Builds the row for one account with empty domain and owner and its tags and compliance
     * assignments; it does not read the password, which calcStats handles.
     */
    private ComplianceReportResult convertResult(SafeAccount account,
            User cu, Map<Integer, ParentData> parents,
            Map<Integer, Tag> tagCache) {
        // The account's parent id must be a key in parents; otherwise parentData is null and the
        // next line throws.
        ParentData parentData = parents.get(account.getParentId());
        Box parent = parentData.box;
        String domain = "";
        String owner = "";
        // The assignments are resolved from the record and its tags, so the tags are loaded first.
        List<Tag> tags = tagService.listBoxTags(account.getId());
        tags = updateTagCache(tagCache, tags);
        Collection<ComplianceAssignment> assignments = complianceProfileService.getAssignmentsForRecord(account, tags);
        return new ComplianceReportResult(account, "", "", parent, parentData.order, assignments, tags);
    }

    /**
     * Returns a new list in which each tag is replaced by the instance stored in tagCache under
     * its id, or kept when none is stored.
     */
    private List<Tag> updateTagCache(Map<Integer, Tag> tagCache, List<Tag> tags) {
        List<Tag> ret = new ArrayList<>(tags.size());
        for (Tag tag : tags) {
            Tag cachedTag = tagCache.getOrDefault(tag.getId(), tag);
            ret.add(cachedTag);
        }
        return ret;
    }

    private void updateProfileUsage(Map<Integer, ComplianceProfileUsage> profileUsage, Collection<ComplianceAssignment> assignments) {
        for (ComplianceAssignment assignment : assignments) {
            updateProfileUsage(profileUsage, assignment.getProfile());
        }
    }

    private void updateTagUsage(Map<Integer, TagUsage> tagUsage, List<Tag> tags) {
        for (Tag tag : tags) {
            updateTagUsage(tagUsage, tag);
        }
    }

    /**
     * compute runs atomically per tag id: the first use creates the TagUsage, with whatever count
     * its constructor sets, and each later use increments it.
     */
    public void updateTagUsage(Map<Integer, TagUsage> tagUsage, Tag tag) {
        tagUsage.compute(tag.getId(), (key, value) -> {
            if (value == null) {
                return new TagUsage(tag);
            } else {
                TagUsage rec = value;
                rec.incrementCount();
                return rec;
            }
        });
    }

    /**
     * Same per-key counting as updateTagUsage, for compliance profiles.
     */
    public void updateProfileUsage(Map<Integer, ComplianceProfileUsage> profileUsage, ComplianceProfile profile) {
        profileUsage.compute(profile.getId(), (key, value) -> {
            if (value == null) {
                return new ComplianceProfileUsage(profile);
            } else {
                ComplianceProfileUsage rec = value;
                rec.incrementCount();
                return rec;
            }
        });
    }

    /**
     * Loads and decrypts the record's latest password, estimates its entropy and crack times,
     * checks it against earlier passwords and the compliance rules, then stores only its SHA-256
     * hex and registers the record in that hash's duplicate group.
     */
    private void calcStats(ComplianceReportResult result, Locale locale, Map<String, PasswordDuplicity> passwords, DecryptedUserKeyPair<User> decryptedKeyPair, ConcurrentHashMap<Long, DecryptedBoxKey<Integer, User>> cachedBoxKeys, Date calcTime, AtomicInteger inaccessiblePasswords, AtomicInteger duplicityIdIterator) {
        // A null record means no password; hasPassword stays as constructed and entropy stays
        // unset.
        Password password = accountService.getPasswordRecord(accountService.getLastPasswordId(result.getId()));
        if (password != null) {
            result.setHasPassword(true);
            result.setLastChange(password.getCreated());
            result.setUsername(password.getUsername());
            // getCachedBoxKey turns off auto-close, so the key stays cached for the thread's next
            // record of the same box; it is released by doClose on eviction or in reportResults.
            try (DecryptedBoxKey<Integer, User> boxKey = getCachedBoxKey(cachedBoxKeys, result.getParentId(), decryptedKeyPair)) {
                String decryptedPasswd = passwordManager.getDecryptedPassword(result.getId(), password.getId(), boxKey);
                // An empty decrypted password is treated as no password, so the later filter drops
                // the record.
                if (!decryptedPasswd.isEmpty()) {
                    PasswordEntropy estimate = entropyService.estimate(decryptedPasswd, locale);
                    result.setEntropy(estimate.getEntropy());
                    result.setTimeToCrackOffline(estimate.getTimeToCrackOffline());
                    result.setTimeToCrackOnline(estimate.getTimeToCrackOnline());
                    // Change entry 0 is skipped and entries 1 up to the enforced count are
                    // compared. Example: a count of 3 with 10 changes checks entries 1, 2 and 3;
                    // with 2 changes only entry 1; a count of 0 checks none.
                    int checkPasswordHistory = result.enforcePasswordHistoryCount();
                    List<Password> changes = accountService.listPasswordChanges(result.getId());
                    for (int i = 1; i <= checkPasswordHistory && i < changes.size(); i++) {
                        String decrypted = passwordManager.decryptPassword(changes.get(i).getPassword(), boxKey);
                        if (decrypted.equals(decryptedPasswd)) {
                            result.setHistoryErr(true);
                            break;
                        }
                    }
                    result.updateCharacterCounts(decryptedPasswd.toCharArray());
                    result.updateMSCharacterCounts(decryptedPasswd.toCharArray());
                    result.checkPasswordCompliance(calcTime);
                    // Equal passwords give equal hashes, which is how duplicates are grouped
                    // without keeping any plaintext on the result.
                    String shaPasswd = DigestUtils.sha256Hex(decryptedPasswd);
                    decryptedPasswd = null;
                    result.setPassword(shaPasswd);
                    // The first record with a given hash creates the group, taking the next id
                    // from duplicityIdIterator, which starts at 1.
                    if (!passwords.containsKey(shaPasswd)) {
                        passwords.put(shaPasswd, new PasswordDuplicity(duplicityIdIterator));
                    }
                    passwords.get(shaPasswd).ids.add(result.getId());
                } else {
                    result.setHasPassword(false);
                    decryptedPasswd = null;
                }
            } catch (InvalidSafeBoxKeyException e) {
                inaccessiblePasswords.incrementAndGet();
            }
        }
    }

    /**
     * Keeps one open box key per thread id and reuses it while consecutive records of that thread
     * share a box. Example: records of boxes A, A, B, A load keys for A, B and A again, three
     * loads, each eviction closing the previous key.
     */
    private DecryptedBoxKey<Integer, User> getCachedBoxKey(ConcurrentHashMap<Long, DecryptedBoxKey<Integer, User>> cachedBoxKeys, Integer boxId, DecryptedUserKeyPair<User> decryptedKeyPair) {
        Long threadId = Thread.currentThread().getId();
        DecryptedBoxKey<Integer, User> boxKey = cachedBoxKeys.get(threadId);

        if (boxKey != null) {
            // Compares the key's safebox with the requested box id to decide reuse.
            if (boxKey.getSafebox().equals(boxId)) {
                return boxKey;
            } else {
                boxKey.doClose();
                boxKey = null;
                cachedBoxKeys.remove(threadId);
            }
        }

        // loadBoxKey may throw InvalidSafeBoxKeyException, which calcStats counts.
        boxKey = passwordManager.loadBoxKey(boxId, decryptedKeyPair);
        // Without this the try-with-resources in calcStats would close the key while it is still
        // cached.
        boxKey.setAutoClose(false);
        cachedBoxKeys.put(threadId, boxKey);

        return boxKey;
    }

    /**
     * Runs after sorting, when every hash is registered, so the group size is final.
     */
    private void markDuplicates(ComplianceReportResult result, Map<String, PasswordDuplicity> passwords) {
        if (result.getPassword() != null) {
            PasswordDuplicity passwordDuplicity = passwords.get(result.getPassword());
            int duplicates = passwordDuplicity.ids.size();
            // Duplicity is the group size, 1.0 for a password used once; duplicityId is set only
            // for shared passwords.
            result.setDuplicity((double) duplicates);
            if (duplicates > 1) {
                result.setDuplicityId(passwordDuplicity.duplicityId);
            }
            // Clears the hash so it does not appear in the output.
            result.setPassword(null);
        }
    }

    /**
     * Per-box accumulator keyed by box id; inc is called only from aggregate, which runs after
     * sorting.
     */
    private static class ParentData {

        final Box box;

        @Override
        public String toString() {
            return "{ " + box.getId() + " " + box.getType().name() + " " + box.getName() + " }";
        }

        /**
         * -1 marks a parent added only as a missing ancestor; listed boxes are numbered from 1.
         */
        int order = -1;
        boolean visited = false;
        double entropySum = 0.0;
        /**
         * Null until the first record is added, so a box without scored records reports no
         * entropy.
         */
        Double entropyMin = null;
        double duplicitySum = 0.0;
        int duplicityCount = 0;
        int count = 0;

        ParentData(Box box) {
            this.box = box;
        }

        void initOrder(AtomicInteger ordering) {
            this.order = ordering.getAndIncrement();
        }

        /**
         * Callers pass only results with an entropy and a duplicity set. Example: entropies 40.5
         * and 28.0 with duplicities 1.0 and 3.0 give minimum 28.0 and a duplicity count of 1.
         */
        void inc(ComplianceReportResult res) {
            Double entropy = res.getEntropy();
            Double duplicity = res.getDuplicity();
            entropySum += entropy;
            duplicitySum += duplicity;
            if (entropyMin == null || entropy < entropyMin) {
                entropyMin = entropy;
            }
            if (duplicity != null && duplicity > 1.0) {
                duplicityCount++;
            }
            count++;
        }

        Double getMinEntropy() {
            return entropyMin;
        }

        /**
         * Null rather than 0 when no record of the box shares its password.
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
     * Group of records sharing one password hash; ids are added by calcStats and later read by
     * markDuplicates and addDuplicity.
     */
    public static class PasswordDuplicity {

        final int duplicityId;

        /**
         * Each new group takes the next number from the shared counter.
         */
        public PasswordDuplicity(AtomicInteger duplicityIdIterator) {
            this.duplicityId = duplicityIdIterator.getAndIncrement();
        }

        /**
         * Record ids in the order calcStats registered them.
         */
        List<Integer> ids = new ArrayList<>();
    }

    /**
     * The license check comes first and aborts by exception. All result parts are put before the
     * export choice, so they are set for exports too. Example: export "pdf-executive" goes to
     * exportToPdf, "csv" throws InvalidParameterException, and a missing or blank value returns
     * the JSON result.
     */
    protected Representation processReport(Config form, ComplianceReportParameters parameters) throws AppException, ConfigValueFormatException {
        licenseService.checkHasComplianceReport();
        Series<?> params = ResourceUtil.parseParams(getReference());
        String export = ResourceUtil.stringParam(params, "export", null);

        AtomicInteger inaccessiblePasswords = new AtomicInteger();
        AtomicInteger duplicityIdIterator = new AtomicInteger(1);

        ReportResult reportResult = reportResults(parameters, inaccessiblePasswords, duplicityIdIterator);

        // Record list, box rows keyed by id, usage lists, stats and duplicate groups keyed by
        // duplicityId.
        putResult("result", reportResult.getRecords());
        putResult("parents", reportResult.getParents());
        putResult("tags", reportResult.getTagUsage());
        putResult("complianceProfiles", reportResult.getProfileUsage());
        putResult("stats", reportResult.getStats());
        putResult("duplicatePasswords", duplicatePasswordsResult(reportResult.getPasswordDuplicities()));
        // Warns only when at least one password could not be decrypted, giving how many.
        if (inaccessiblePasswords.intValue() > 0) {
            messages.addWarning(Localized.msg("m:passwords.report.inaccessiblePasswords", inaccessiblePasswords.intValue()));
        }
        System.gc();
        userPropertiesService.saveLastPage(getRequest(), "safe-reports.page#password-compliance-report/");

        // Exports return a file representation in place of the JSON result.
        if ("xlsx".equals(export)) {
            return exportToXlsx(reportResult, "report.xlsx");
        } else if ("pdf".equals(export) || "pdf-executive".equals(export)) {
            return exportToPdf(reportResult, export);
        } else if (ValueUtil.isNotBlank(export)) {
            throw new InvalidParameterException("unsupported export type '" + export + "'!");
        }
        return jsonResult();
    }

    /**
     * Builds the PDF only when the representation is written; a JRException then surfaces as an
     * IOException.
     */
    private Representation exportToPdf(ReportResult reportResult, String exportType) {
        Representation file = new OutputRepresentation(MediaType.APPLICATION_OCTET_STREAM) {
            @Override
            public void write(OutputStream outputStream) throws IOException {
                try {
                    exportToJasperPdf(outputStream, reportResult, exportType);
                } catch (JRException e) {
                    throw new IOException("Failed to generate report pdf!", e);
                }
            }
        };
        return file;
    }

    /**
     * The template is compiled to the .jasper file only when its .jrxml exists and the .jasper
     * does not, so an existing compiled file is used as is. The records are the data source; the
     * template also gets the whole result and its stats as parameters.
     */
    protected void exportToJasperPdf(final OutputStream outputStream, ReportResult reportResult, String exportType) throws JRException {
        final String reportFile = toReportFile(exportType);
        final String jasperSrcFileName = pathProvider.getPath("reports/" + reportFile + ".jrxml");
        final String jasperFileName = pathProvider.getPath("reports/" + reportFile + ".jasper");
        // Both paths come from pathProvider under "reports/" with the name chosen by toReportFile.
        if (new File(jasperSrcFileName).exists() && !new File(jasperFileName).exists()) {
            JasperCompileManager.compileReportToFile(jasperSrcFileName, jasperFileName);
        }
        HashMap hm = new HashMap();
        hm.put("ID", "123");
        hm.put("DATENAME", "April 2006");
        // Gives the template the parent rows, usage lists and duplicate groups besides the
        // records.
        hm.put("result", reportResult);
        hm.put("ReportStats", reportResult.getStats());

        // One report row per record, in the sort order already applied.
        JRBeanCollectionDataSource beanColDataSource = new JRBeanCollectionDataSource(reportResult.getRecords());
        JasperPrint jprint = JasperFillManager.fillReport(jasperFileName, hm, beanColDataSource);
        JasperExportManager.exportReportToPdfStream(jprint, outputStream);
    }

    /**
     * "pdf-executive" selects the summary template; any other value, "pdf" included, selects the
     * detailed one.
     */
    private String toReportFile(String exportType) {
        if ("pdf".equals(exportType)) {
            return "ComplianceReport";
        } else if ("pdf-executive".equals(exportType)) {
            return "ComplianceExecutiveSummary";
        }
        return "ComplianceReport";
    }

    /**
     * Builds the workbook at once and writes it when the representation is written. Layout:
     * heading in row 0, column headers in row 1, records from row 2, then two link rows. Example:
     * 3 records fill rows 2 to 4, with links in rows 5 and 6.
     */
    private Representation exportToXlsx(ReportResult reportResult, String fileName) {
        final ResourceBundle localizedMessages = bundleProvider.getBundle(currentUser());
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet(localized("m:compliance.report.title", localizedMessages));

        RowMapping<ComplianceReportResult> mapping = createRowMapping(reportResult, localizedMessages);

        // create header
        Row row = sheet.createRow(1);
        // The header goes in row 1 so that addHeading can use row 0.
        mapping.fillHeader(row);

        // Heading is added after the header row; it creates row 0 and so does not disturb row 1.
        addHeading(sheet, "m:compliance.report.title", localizedMessages);
        int rowCount = 1;
        for (ComplianceReportResult result : reportResult.getRecords()) {
            rowCount++;
            row = sheet.createRow(rowCount);
            mapping.fill(row, result);
        }
        mapping.applyColumnWidths(sheet);

        // rowCount is the last record row, so the links go just below the data.
        Row linkRow = sheet.createRow(rowCount + 1);
        // The link target quotes the localized sheet name, which may contain spaces, and must
        // match the name createTagUsageSheet and createProfileUsageSheet give their sheets.
        addSheetLink(workbook, linkRow.createCell(0), localized("m:reports.tag.usage", localizedMessages), "'" + localized("m:reports.tag.usage", localizedMessages) + "'!A1", rowCount + 1, 0);
        linkRow = sheet.createRow(rowCount + 2);
        addSheetLink(workbook, linkRow.createCell(0), localized("m:reports.profile.usage", localizedMessages), "'" + localized("m:reports.profile.usage", localizedMessages) + "'!A1", rowCount + 1, 0);

        createTagUsageSheet(reportResult, workbook, localizedMessages);
        createProfileUsageSheet(reportResult, workbook, localizedMessages);

        // The workbook is already complete here; writing only streams it out.
        Representation file = new OutputRepresentation(MediaType.APPLICATION_OCTET_STREAM) {
            @Override
            public void write(OutputStream outputStream) throws IOException {
                workbook.write(outputStream);
            }
        };
        return file;
    }

    /**
     * A column set is added only when some record uses it: the MS complexity column if any record
     * has MS complexity, the lower, upper, digit and special character columns if any has basic
     * complexity. Check columns show "Failed" or stay empty.
     */
    public RowMapping<ComplianceReportResult> createRowMapping(ReportResult reportResult, final ResourceBundle localizedMessages) {
        boolean msComplexity = false;
        boolean basicComplexity = false;
        for (ComplianceReportResult result : reportResult.getRecords()) {
            basicComplexity |= result.isBasicComplexity();
            msComplexity |= result.isMsComplexity();
        }
        RowMapping<ComplianceReportResult> mapping = new RowMapping<>();
        // Overall result column: "Failed" when the record has any error, empty otherwise.
        mapping.add(localized("m:compliance.report.result", localizedMessages), v -> v.isErr() ? "Failed" : null);
        mapping.add(localized("m:account.name", localizedMessages), v -> v.getName());
        mapping.add(localized("m:safebox.path", localizedMessages), v -> getParentPath(v.getParentId(), reportResult.getParents()));

        // Decided over all records, so every row has the same columns.
        if (msComplexity) {
            mapping.add(localized("m:compliance.xlsx.mscomplexity", localizedMessages), v -> v.isMsComplexityErr() ? "Failed" : null);
        }

        if (basicComplexity) {
            mapping.add(localized("m:compliance.xlsx.lowerCheck", localizedMessages), v -> v.isLowerErr() ? "Failed" : null);
            mapping.add(localized("m:compliance.xlsx.lower", localizedMessages), v -> v.getLower());
            mapping.add(localized("m:compliance.xlsx.upperCheck", localizedMessages), v -> v.isUpperErr() ? "Failed" : null);
            mapping.add(localized("m:compliance.xlsx.upper", localizedMessages), v -> v.getUpper());
            mapping.add(localized("m:compliance.xlsx.digitCheck", localizedMessages), v -> v.isDigitErr() ? "Failed" : null);
            mapping.add(localized("m:compliance.xlsx.digit", localizedMessages), v -> v.getDigit());
            mapping.add(localized("m:compliance.xlsx.specCheck", localizedMessages), v -> v.isSpecErr() ? "Failed" : null);
            mapping.add(localized("m:compliance.xlsx.spec", localizedMessages), v -> v.getSpec());
        }

        mapping.add(localized("m:compliance.xlsx.lenCheck", localizedMessages), v -> v.isLenErr() ? "Failed" : null);
        mapping.add(localized("m:compliance.xlsx.len", localizedMessages), v -> v.getLen());
        mapping.add(localized("m:compliance.xlsx.entropyCheck", localizedMessages), v -> v.isEntropyErr() ? "Failed" : null);
        mapping.add(localized("m:compliance.xlsx.entropy", localizedMessages), v -> v.getEntropy()).setFormat("#,###.00");
        mapping.add(localized("m:compliance.xlsx.lastChangeCheck", localizedMessages), v -> v.isLastChangeErr() ? "Failed" : null);
        // POI column widths are in 1/256 of a character, so 32 * 200 = 6400 is 25 characters.
        mapping.add(localized("m:compliance.xlsx.lastChange", localizedMessages), v -> v.getLastChange()).setFormat("m/d/yy h:mm").setWidth(32 * 200);
        mapping.add(localized("m:compliance.xlsx.historyCheck", localizedMessages), v -> v.isHistoryErr() ? "Failed" : null);
        mapping.add(localized("m:compliance.xlsx.changedBy", localizedMessages), v -> v.getUsername());
        return mapping;
    }

    /**
     * Makes the cell an in-workbook link to target, styled blue and underlined, and merges it with
     * the three columns to its right so the label has room. Each call creates a new font and cell
     * style.
     */
    private void addSheetLink(Workbook wb, Cell cell, String label, String target, int i, int j) {
        CreationHelper createHelper = wb.getCreationHelper();
        cell.setCellValue(label);
        Hyperlink link = createHelper.createHyperlink(HyperlinkType.DOCUMENT);
        link.setLabel(label);
        link.setAddress(target);
        link.setFirstColumn(0);
        link.setLastColumn(3);
        cell.setHyperlink(link);
        CellStyle hlink_style = wb.createCellStyle();
        Font hLinkFont = wb.createFont();
        hLinkFont.setUnderline(Font.U_SINGLE);
        hLinkFont.setColor(IndexedColors.BLUE.getIndex());
        hlink_style.setFont(hLinkFont);
        cell.setCellStyle(hlink_style);
        // Merges four cells: the link cell's column through three columns further, on its own row.
        cell.getSheet().addMergedRegion(new CellRangeAddress(cell.getRowIndex(), cell.getRowIndex(), cell.getColumnIndex(), cell.getColumnIndex() + 3));
    }

    /**
     * Creates row 0 with the localized text in 20-point font, merged across columns A to K.
     */
    public void addHeading(XSSFSheet sheet, String text, final ResourceBundle localizedMessages) {
        // Row 0, columns 0 to 10, which is A1 to K1.
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 10));
        Row headerRow = sheet.createRow(0);
        Cell header = headerRow.createCell(0);
        Font headerFont = header.getSheet().getWorkbook().createFont();
        headerFont.setBold(false);
        headerFont.setFontHeightInPoints((short) 20);
        headerFont.setItalic(false);
        CellStyle headerStyle = header.getSheet().getWorkbook().createCellStyle();
        headerStyle.setFont(headerFont);
        // Row height is in twentieths of a point, so 22 * 20 = 440 is 22 points, room for the
        // 20-point font.
        headerRow.setHeight((short) (22 * 20));
        header.setCellValue(localized(text, localizedMessages));
        header.setCellStyle(headerStyle);
    }

    /**
     * Same layout as the main sheet: heading in row 0, column headers in row 1, one row per tag
     * from row 2 in the usage order set by ReportResult.
     */
    public void createTagUsageSheet(ReportResult reportResult, XSSFWorkbook workbook, final ResourceBundle localizedMessages) {
        RowMapping<TagUsage> mapping = new RowMapping<>();
        mapping.add(localized("m:reports.tag.name", localizedMessages), v -> v.getTag().getName());
        mapping.add(localized("m:reports.usage", localizedMessages), v -> v.getCount());
        // The sheet name must equal the one in the link target built in exportToXlsx, since both
        // use this key.
        XSSFSheet sheet = workbook.createSheet(localized("m:reports.tag.usage", localizedMessages));
        addHeading(sheet, "m:reports.tag.usage", localizedMessages);
        int rowCount = 1;
        // create header
        mapping.fillHeader(sheet.createRow(1));
        for (TagUsage tagUsage : reportResult.getTagUsage()) {
            rowCount++;
            Row row1 = sheet.createRow(rowCount);
            mapping.fill(row1, tagUsage);
        }
        mapping.applyColumnWidths(sheet);

    }

    /**
     * Resolves a message key through Localized._T against the user's bundle.
     */
    public String localized(String key, final ResourceBundle localizedMessages) {
        return Localized._T(localizedMessages, key);
    }

    /**
     * Same layout as createTagUsageSheet, one row per compliance profile with its usage count.
     */
    public void createProfileUsageSheet(ReportResult reportResult, XSSFWorkbook workbook, final ResourceBundle localizedMessages) {
        RowMapping<ComplianceProfileUsage> mapping = new RowMapping<>();
        mapping.add(localized("m:reports.complianceProfile.name", localizedMessages), v -> v.getProfile().getName());
        mapping.add(localized("m:reports.usage", localizedMessages), v -> v.getCount());
        XSSFSheet sheet = workbook.createSheet(localized("m:reports.profile.usage", localizedMessages));
        addHeading(sheet, "m:reports.profile.usage", localizedMessages);
        int rowCount = 1;
        // create header
        mapping.fillHeader(sheet.createRow(1));
        for (ComplianceProfileUsage profileUsage : reportResult.getProfileUsage()) {
            rowCount++;
            Row row1 = sheet.createRow(rowCount);
            mapping.fill(row1, profileUsage);
        }
        mapping.applyColumnWidths(sheet);

    }

    /**
     * Walks the parentId chain through the box rows, joining names with backslashes from the top
     * down. Example: "Prod" whose parent row is "Finance" with no parent gives "Finance\Prod".
     * Every id on the chain must be a key in parents.
     */
    private static String getParentPath(Integer id, Map<Integer, ComplianceReportResult> parents) {
        ComplianceReportResult parent = parents.get(id);
        if (parent.getParentId() != null) {
            return getParentPath(parent.getParentId(), parents) + "\\" + parent.getName();
        } else {
            return parent.getName();
        }
    }

    /**
     * Each request starts from an empty report form.
     */
    @Override
    protected Config createForm(Map<String, Object> data) throws ConfigValueException, AppException {
        return new ComplianceReportForm();
    }

    /**
     * Turns the validated form into report parameters, with boxService passed in for box lookups.
     */
    @Override
    protected ComplianceReportParameters createBean(Config form) throws ConfigValueException, AppException {
        return new ComplianceReportParameters(form, boxService);
    }

    /**
     * processForm answers with the report that processReport made (the JSON result or an export).
     */
    @Override
    public Representation processForm(Representation entity) throws ConfigValueException, AppException {
        // report stays null when doProcessForm did not produce one, and then the superclass's
        // answer is returned.
        Representation json = super.processForm(entity);
        return report != null ? report : json;
    }

    /**
     * Stores the report for processForm and rethrows a malformed form value as a validation error.
     */
    @Override
    protected void doProcessForm(Config form, ComplianceReportParameters parameters) throws AppException {
        try {
            report = processReport(form, parameters);
        } catch (ConfigValueFormatException e) {
            throw new AppValidationException(e);
        }
    }

    /** The box's domain name, "" for a box of the user's own domain. */
    private String getBoxDomainName(User user, Box box) {
        return ValueUtil.isEqual(box.getDomainId(), user.getDomain()) ? "" : domainService.getDomainName(box.getDomainId());
    }

    /** The owner's name of a private box owned by someone other than the user, else "". */
    private String getOwnerFullname(User user, Box box) {
        if (ValueUtil.isTrue(box.getPrivateBox()) && ValueUtil.isNotEqual(user.getId(), box.getOwnerUserId())) {
            // Falls back to "" when boxService finds no owner.
            User owner = boxService.getOwner(box);
            if (owner != null) {
                return userService.makeFullName(owner, UserUtil.FullNameVariant.REDUCED);
            }
        }
        return "";
    }
}
