/*
 * Manages safe boxes, which are either GROUP folders or leaf boxes holding accounts, and the
 * per-user keys that grant membership in them. Records live in Berkeley DB indexes reached through
 * the ModelAccessor, and every save of a non-deleted box is mirrored into the IndexService. Public
 * mutators wrap their work in a transaction via dao.ds.run, and the inner helpers rely on
 * dao.getCurrentTransaction() inside it. Permission checks go through the ACLService from
 * SafeServiceLocator. The tree is walked both upward through parentId, where 0 means no parent and
 * Long.MAX_VALUE is the root group, and downward through the safeBoxByParent index.
 */
package cz.drabevex.safe.service;

import com.sleepycat.collections.TransactionWorker;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;

import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.passwords.core.GroupKey;
import cz.drabevex.passwords.core.GroupKeyRepository;
import cz.drabevex.passwords.manager.DefaultPasswordManager;
import cz.drabevex.safe.berkleydb.CollectionMakerEntityProcessor;
import cz.drabevex.safe.berkleydb.DBUtils;
import cz.drabevex.safe.berkleydb.DataAccessException;
import cz.drabevex.safe.berkleydb.EntityConvertor;
import cz.drabevex.safe.berkleydb.EntityProcessor;
import cz.drabevex.safe.berkleydb.TransactionAwareWorker;
import cz.drabevex.safe.model.Account;
import cz.drabevex.safe.model.ModelAccessor;
import cz.drabevex.safe.model.ObjectPermissions;
import cz.drabevex.safe.model.Password;
import cz.drabevex.safe.model.SafeBox;
import cz.drabevex.safe.model.SafeBox.SafeBoxType;
import cz.drabevex.safe.model.SafeBoxKey;
import cz.drabevex.safe.model.User;
import cz.drabevex.securewinbox.server.SecureWinboxServiceLocator;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class SafeBoxService implements GroupKeyRepository<Long, Long, User> {

	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger(SafeBoxService.class);
	
	public final static String ROOT_GROUP_NAME = "__ROOT__GROUP__";
	
	ModelAccessor dao;
	IndexService indexService;
	
	public SafeBoxService(ModelAccessor dao, IndexService indexService) {
		super();
		this.dao = dao;
		this.indexService = indexService;
	}

	/**
	 * Rebuilds the search index from every stored box, skipping soft-deleted ones; passing false
	 * tells indexGroup these are not updates of existing entries.
	 */
	public void reindexGroups() throws IOException {
		EntityCursor<SafeBox> cursor = dao.safeBoxById.entities(dao.getCurrentTransaction(), CursorConfig.DEFAULT);
		try {
			for (SafeBox safeBox : cursor) {
				if (!safeBox.isDeleted()){
					indexService.indexGroup(safeBox, false);
				}				
			}
		} finally {
			cursor.close();
		}
	}

	@Override
	public GroupKey<Long, User> getGroupKey(Long gId, User user) {
		GroupKey<Long, User> ret = null;
		String mk = membershipKey(gId, user.getId());
		if (mk != null) {
			SafeBoxKey membershipId = (SafeBoxKey) dao.safeBoxKeyById.get(dao.getCurrentTransaction(), mk, LockMode.DEFAULT);
			if (membershipId != null){
				ret = new GroupKey<Long, User>(gId, user, membershipId.getKey());
			}
		}
		return ret;
	}
	
	public boolean existsAnySafeBoxKeyForSafeBox(long safeBoxId){
		return dao.safeBoxKeyBySafeBoxId.contains(dao.getCurrentTransaction(), safeBoxId, LockMode.DEFAULT);
	}

	public boolean isMemberOfGroup(long userId, long safeBoxId) {
		return SafeServiceLocator.getInstance().getAclService().safeBoxAcl(userId, safeBoxId).canRead();
	}
	
	/**
	 * Resolves the user by DN first, so an unknown DN fails here before any key is built.
	 */
	public String membershipKey(Long gId, String dn){
		long userId = SafeServiceLocator.getInstance().getUserService().getByDn(dn).getId();
		return membershipKey(gId, userId);
	}

	public String membershipKey(Long gId, long userId) {
		// The key text comes from SafeBoxKey.getUserGroup() on a throwaway instance with a null
		// secret, so lookups here and in saveGroupKey/deleteGroupKey use the same id format.
		return new SafeBoxKey(userId, gId, (String) null).getUserGroup();
	}
	
	@Override
	public void deleteGroupKey(Long gId, User user) {
		dao.safeBoxKeyById.delete(membershipKey(gId, user.getId()));
	}

	public void saveGroupKey(GroupKey<Long, User> key) {
		SafeBoxKey membership = new SafeBoxKey(key.getUser().getId(), key.getGroup(), key.getKey());
		dao.safeBoxKeyById.putNoReturn(dao.getCurrentTransaction(), membership);
	}
	
	
	public void rename(final String newName, final long id){
		dao.ds.run(new TransactionWorker(){

			@Override
			public void doWork() throws Exception {
				SafeBox g = dao.safeBoxById.get(dao.getCurrentTransaction(), id, LockMode.DEFAULT);
				g.setName(newName);
				save(g);
			}});
	}
		
	@Override
	public Long getGroup(Long target) {
		Transaction tx = dao.getCurrentTransaction();
		return ((Account)dao.accountById.get(tx, ((Password)dao.passwordById.get(tx, target, LockMode.DEFAULT)).getAccountId(), LockMode.DEFAULT)).getParentBox();
	}

	public Long getAccount(Long target) {
		return ((Password)dao.passwordById.get(dao.getCurrentTransaction(), target, LockMode.DEFAULT)).getAccountId();
	}
		
	/**
	 * A group id of 0 stands for "no box" and goes straight to the global pattern.
	 */
	public String getPasswordPattern(long groupId){
		if (groupId != 0){
			SafeBox g = get(groupId);
			return getPasswordPattern(g);
		}else{
			return getGlobalPasswordPattern();
		}
	}
	
	/**
	 * Walks up the parents until one has its own pattern; a chain ending at parentId 0 falls back
	 * to the global configuration value.
	 */
	public String getPasswordPattern(SafeBox g){
		String p = g.getPasswordPattern();
		if (p == null){
			// use the parent's pattern
			return getPasswordPattern(g.getParentId());
		}else{
			return p;
		}
	}
	
	public String getGlobalPasswordPattern(){
		return SecureWinboxServiceLocator.getInstance().getConfig().get("passwordSafePattern");
	}

	@Override
	public boolean isAutoGroup(Long group) {
		return true;
	}
	
	@Override
	public List<User> listMembers(Long group) {
		List<User> groupMembers = new ArrayList<User>();
		// Each SafeBoxKey under this group is converted to its User via the UserService and
		// collected by the processor into groupMembers.
		EntityCursor<SafeBoxKey> members = dao.safeBoxKeyBySafeBoxId.subIndex(group).entities(dao.getCurrentTransaction(), CursorConfig.DEFAULT);
		DBUtils.each(members, new CollectionMakerEntityProcessor(groupMembers), new EntityConvertor<SafeBoxKey, User>(){
			UserService userService = SafeServiceLocator.getInstance().getUserService();
			@Override
			public User convert(SafeBoxKey entity) {
				return userService.get(entity.getUserId());
			}});
		return groupMembers;
	}

	
	/**
	 * Same result as listMembers but reads users straight from the userById index in the current
	 * transaction.
	 */
	public List<User> listUserMembers(long group) {
		List<User> groupMembers = new ArrayList<User>();
		EntityCursor<SafeBoxKey> members = dao.safeBoxKeyBySafeBoxId.subIndex(group).entities(dao.getCurrentTransaction(), CursorConfig.DEFAULT);
		try {
			for (SafeBoxKey mem : members) {
				groupMembers.add(dao.userById.get(dao.getCurrentTransaction(), mem.getUserId(), LockMode.DEFAULT));
			}
		} finally {
			members.close();
		}
		return groupMembers;
	}
	
	public void save(SafeBox g) throws IOException{
		// Id 0 marks a box not yet stored; for existing boxes the index entry is updated rather
		// than added.
		boolean isNew = g.getId() == 0;
		dao.safeBoxById.putNoReturn(dao.getCurrentTransaction(), g);
		// Deleted boxes are written but kept out of the index.
		if (!g.isDeleted()){
			indexService.indexGroup(g, !isNew);
		}
	}
	
	/**
	 * Missing ids and soft-deleted boxes are dropped silently, and the result comes back in
	 * display order.
	 */
	public List<SafeBox> listByIds(final Set<Long> groupIds){
		final List<SafeBox> safeBoxs = new ArrayList<SafeBox>(groupIds.size());
		dao.ds.run(new TransactionWorker(){
			@Override
			public void doWork() throws Exception {
				for (Long groupId : groupIds) {
					SafeBox safeBox = dao.safeBoxById.get(dao.getCurrentTransaction(), groupId, LockMode.DEFAULT);
					if (safeBox != null && !safeBox.isDeleted()){
						safeBoxs.add(safeBox);
					}
				}
			}});
		sort(safeBoxs);
		return safeBoxs;
	}
	
	/**
	 * Orders GROUP boxes before other types, then private boxes before shared ones within a type,
	 * then by name using the current locale's collation. Example: a shared GROUP "b", a private
	 * GROUP "z" and a REGULAR "a" sort as "z", "b", "a".
	 */
	protected void sort(List<SafeBox> safeBoxs) {
		final Collator col = Collator.getInstance(SecureWinboxServiceLocator.getInstance().getLocaleProvider().getCurrentLocale());
		
		Collections.sort(safeBoxs, new Comparator<SafeBox>(){
			@Override
			public int compare(SafeBox o1, SafeBox o2) {
				int result;
				//private and group at the begin
				if (o1.getSafeBoxType() == o2.getSafeBoxType()){
					if (o1.isPrivateGroup() == o2.isPrivateGroup()){
						result = col.compare(o1.getName(), o2.getName());
					}else{
						result = o1.isPrivateGroup() ? -1 : 1;
					}
				}else{
					result = o1.getSafeBoxType() == SafeBoxType.GROUP ? -1 : 1;
				}
				return result;
			}});
	}

	public boolean isNameConflict(final SafeBox safeBox) {
		
		// Holds the flag the anonymous processor sets when it finds a clash.
		final ThreadLocal<Boolean> result = new ThreadLocal<Boolean>();
		result.set(Boolean.FALSE);
		
		DBUtils.each(
				dao.safeBoxByName.subIndex(safeBox.getName()).entities(dao.getCurrentTransaction(), CursorConfig.DEFAULT), 
				new EntityProcessor<SafeBox>(){

					@Override
					public boolean process(SafeBox entity) {
						if (entity.getParentId() == safeBox.getParentId()){
							// Same parent and different id is required; a shared box clashes with
							// any sibling of that name, while a private box only clashes with
							// another private sibling of the same owner. Example: a new private
							// box owned by user 5 named "Mail" does not clash with a private
							// "Mail" of owner 7 or a shared "Mail", but does clash with a private
							// "Mail" of owner 5.
							if (
								(entity.getId() != safeBox.getId()) &&
								(! safeBox.isPrivateGroup() || entity.isPrivateGroup()) &&
								(! safeBox.isPrivateGroup() || !entity.isPrivateGroup() || safeBox.getOwnerId() == entity.getOwnerId())
								){
								result.set(Boolean.TRUE);
								// Returning false stops the cursor walk at the first conflict.
								return false;
							}else{
								return true;
							}
						}else{
							return true;
						}
					}});
		
		return result.get();
	}

	public void moveSafeBox(final long safeBoxId, final long destinationSafeBoxId, final String accessCode){
		dao.ds.run(new TransactionAwareWorker(){

			@Override
			public void run(Transaction tx) throws Exception {
				SafeBox safeBox = get(safeBoxId);
				SafeBox destinationSafeBox = get(destinationSafeBoxId);
				
				// Only GROUP boxes may contain other boxes, so any other destination type is
				// refused before anything changes.
				if (destinationSafeBox.getSafeBoxType() != SafeBoxType.GROUP){
					throw new IllegalArgumentException("destination safe box " + destinationSafeBox.getId() + ":" + destinationSafeBox.getName() + " must be GROUP");
				}
				
				// Moving to the current parent changes nothing and skips the checks entirely.
				if (safeBox.getParentId() != destinationSafeBoxId){		
					ACLService aclService = SafeServiceLocator.getInstance().getAclService();
					User user = SafeServiceLocator.getInstance().getUserService().getCurrentUser();
					ObjectPermissions safeBoxPerms = aclService.safeBoxAcl(user.getId(), safeBoxId);
					ObjectPermissions destinationPerms = aclService.safeBoxAcl(user.getId(), destinationSafeBoxId);
					// The user needs both modify and ACL-modify rights on the moved box and on the
					// destination.
					if (!safeBoxPerms.canModify() || !safeBoxPerms.canModifyACL() ||
							!destinationPerms.canModify() || !destinationPerms.canModifyACL()){
						throw new AccessDeniedExeption();
					}
				
					// Climbs from the destination to the top; get(0) returns null and ends the
					// loop. Hitting the moved box means the destination is the box itself or lies
					// beneath it, which would create a cycle.
					for (SafeBox p = destinationSafeBox; p != null; p = get(p.getParentId())){
						if (p.getId() == safeBoxId){
							throw new IllegalArgumentException("safe box " + safeBoxId + " can not be moved into itself or one of its descendants");
						}
					}
					safeBox.setParentId(destinationSafeBoxId);
					save(safeBox);
					
					// Runs after the new parentId is saved so the ACL update sees the box in its
					// new place.
					aclService.updateACLAfterReparent(safeBox, accessCode);
				}
			}});
	}
	
	public void saveGroupFromUI(final SafeBox safeBox, final String accessCode) {
		dao.ds.run(new TransactionAwareWorker() {
			@Override
			public void run(Transaction tx) throws Exception {
				ACLService aclService = SafeServiceLocator.getInstance().getAclService();
				User user = SafeServiceLocator.getInstance().getUserService()
						.getCurrentUser();
				DefaultPasswordManager<Long, Long, User> passwordManager = SafeServiceLocator
						.getInstance().getPasswordManager();
				
				// A non-zero id means the box already exists and only its editable fields are
				// updated; id 0 creates it.
				if (safeBox.getId() != 0) {
					updateExistingSafeBox(safeBox, accessCode, aclService, user);
				} else {
					createSafeBox(safeBox, accessCode, aclService, user, passwordManager);
				}
			}
		
		});
	}
	
	protected void createSafeBox(SafeBox safeBox, String accessCode,
			ACLService aclService, User user,
			DefaultPasswordManager<Long, Long, User> passwordManager)
			throws IOException, GeneralSecurityException {
		// Creation rights are checked against the intended parent, not the new box.
		if (aclService.canCreateSafeBox(user.getId(), safeBox.getParentId())) {
			// Saving comes first because the steps below use the box id.
			save(safeBox);
			if (safeBox.getSafeBoxType() == SafeBoxType.REGULAR) {
				// Only REGULAR boxes get their own password group keyed by the box id and
				// protected by the access code.
				passwordManager.createGroup(safeBox.getId(), accessCode);
			}

			// private box, or no modify right on the parent: give the
			// current user full permissions on the new box
			if (safeBox.isPrivateGroup()
					|| !aclService.safeBoxAcl(user.getId(),
							safeBox.getParentId()).canModify()) {
				aclService.setPermissions(user.getId(), safeBox.getId(), 0L,
						accessCode, new ObjectPermissions(
								ObjectPermissions.FULL_PERMISSIONS), true);
			}
		} else {
			throw new AccessDeniedExeption();
		}
	}

	protected void updateExistingSafeBox(SafeBox safeBox, String accessCode,
			ACLService aclService, User user) throws GeneralSecurityException,
			IOException {

		ObjectPermissions perms = aclService.safeBoxAcl(user.getId(),
				safeBox.getId());
		if (perms.canModify()) {
			// Changes are copied onto the stored record, so only name, password pattern and the
			// private flag can be changed through this path.
			SafeBox oldData = get(safeBox.getId());
			oldData.setName(safeBox.getName());
			oldData.setPasswordPattern(safeBox.getPasswordPattern());
			// Turning a private box shared hands out keys to the users derived from the parent,
			// and needs ACL-modify rights.
			if (oldData.isPrivateGroup() && !safeBox.isPrivateGroup()) {
				if (perms.canModifyACL()) {
					aclService.createKeysForUsersFromParent(oldData,
							accessCode);
					oldData.setPrivateGroup(false);
				} else {
					throw new AccessDeniedExeption();
				}
			} else if (!oldData.isPrivateGroup() && safeBox.isPrivateGroup()) {
				if (perms.canModifyACL()) {
					aclService.copyRightsFromParent(user.getId(), oldData,
							accessCode);
					oldData.setPrivateGroup(true);
				} else {
					throw new AccessDeniedExeption();
				}
			}

			save(oldData);
		} else {
			throw new AccessDeniedExeption();
		}
	}
		
	public SafeBox get(long key){
		// Id 0 means "no box" throughout this class, so it yields null without a lookup.
		if (key == 0){
			return null;
		}
		return dao.safeBoxById.get(dao.getCurrentTransaction(), key, LockMode.DEFAULT);
	}
	
	public boolean exists(){
		// True as soon as the primary index yields one record, deleted or not.
		EntityCursor<SafeBox> safeBoxs = dao.safeBoxById.entities(dao.getCurrentTransaction(), CursorConfig.DEFAULT);
		try{
			return safeBoxs.first() != null;
		}finally{
			safeBoxs.close();
		}
	}

	public boolean existsGroupMembership() {
		String dn = Session.getCurrent().getDn();
		// Without a non-empty session DN the user is treated as having no membership.
		if (dn != null && !dn.isEmpty()){
			SafeBoxKey membership = dao.safeBoxKeyByUserId.get(SafeServiceLocator.getInstance().getUserService().getCurrentUser().getId());
			if (membership != null){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	
	
	/**
	 * Deleted boxes are never visible. A leaf box is visible only with read rights; a GROUP box is
	 * visible with read rights or when any child, checked recursively, is visible, so users can
	 * reach readable boxes nested under unreadable groups.
	 */
	public boolean isBoxVisibleToUser(long user, final SafeBox safeBox){
		boolean result = false;
		
		if (!safeBox.isDeleted()){
		
			if (safeBox.getSafeBoxType() == SafeBoxType.GROUP){			
				//can be invisible but has visible children
				
				if (log.isDebugEnabled()){
					log.debug(safeBox.getName() + " - safebox group => check children visiblity");
				}
				
				result = SafeServiceLocator.getInstance().getAclService().safeBoxAcl(user, safeBox.getId()).canRead();
				if (!result){
					EntityCursor<SafeBox> cursor = dao.safeBoxByParent.subIndex(safeBox.getId()).entities(dao.getCurrentTransaction(), CursorConfig.DEFAULT);
					try{
						for(SafeBox r : cursor){
							if (isBoxVisibleToUser(user, r)){
								result = true;
								break;
							}
						}
					}finally{
						cursor.close();
					}
				}else{
					if (log.isDebugEnabled()){
						log.debug(safeBox.getName() + " - no children");
					}
				}
			}else{
				result = SafeServiceLocator.getInstance().getAclService().safeBoxAcl(user, safeBox.getId()).canRead();
				if (log.isDebugEnabled()){
					if (result){
						log.debug(safeBox.getName() + " has read acl => visible");
					}else{
						log.debug(safeBox.getName() + " no read acl => not visible");
					}
				}
			}
			
		}else{
			if (log.isDebugEnabled()){
				log.debug(safeBox.getName() + " - deleted = not visible");
			}
		}
		
		return result;
	}
	
	/**
	 * Lists the direct children of parentSafeBox the user can see, in display order.
	 */
	public List<SafeBox> listByUser(long user, long parentSafeBox){
		EntityCursor<SafeBox> cursor = dao.safeBoxByParent.subIndex(parentSafeBox).entities(dao.getCurrentTransaction(), CursorConfig.DEFAULT);
		List<SafeBox> result = new ArrayList<SafeBox>(100);
		try{
			filterVisible(user, result, cursor);
		}finally{
			cursor.close();
		}
		sort(result);
		return result;
	}

	protected void filterVisible(long user, List<SafeBox> result, EntityCursor<SafeBox> cursor) {
		for(SafeBox r : cursor){
			if (isBoxVisibleToUser(user, r)){
				result.add(r);
			}
		}
	}
		
    public void delete(final long key){
    	// Long.MAX_VALUE is the root group and may not be deleted.
    	if (key == Long.MAX_VALUE){
    		throw new IllegalArgumentException("you can not delete root group");
    	}
    	
    	dao.ds.run(new TransactionAwareWorker(){
			@Override
			public void run(Transaction tx) throws Exception {			
		    	SafeBox g = get(key);
		    	// Only this box gets the deleted flag; save then skips indexing because of it, and
		    	// the recursive pass below drops the whole subtree from the index.
		    	g.setDeleted(true);
		    	save(g);
		    	
		    	removeFromIndexRecursive(tx,  g);
			}});
    }
    
    /**
     * GROUP boxes recurse into children; other boxes drop each of their accounts from the index by
     * key. The box's own entry is removed last in both cases, and IOExceptions are rethrown as
     * DataAccessException so they can cross the processor callbacks.
     */
    protected void removeFromIndexRecursive(final Transaction tx, SafeBox safeBox){
    	if (safeBox.getSafeBoxType() == SafeBoxType.GROUP){
    		EntityCursor<SafeBox> c =
    				dao.safeBoxByParent.subIndex(safeBox.getId()).entities(tx, CursorConfig.DEFAULT);
    		DBUtils.each(c, new EntityProcessor<SafeBox>(){
    			@Override
    			public boolean process(SafeBox entity) {
    				removeFromIndexRecursive(tx, entity);
    				return true;
    			}});
    	}else{
    		EntityCursor<Long> c = 
    				dao.accountsByParentGroupId.subIndex(safeBox.getId()).keys(tx, CursorConfig.DEFAULT);
    		DBUtils.each(c, new EntityProcessor<Long>(){
					@Override
					public boolean process(Long accountId) {
						try {
							indexService.removeAccountFromIndex(accountId);
							return true;
						} catch (IOException e) {
							throw new DataAccessException(e);
						}
					}});
    	}
    	
    	try {
			indexService.removeGroupFromIndex(safeBox.getId());
		} catch (IOException e) {
			throw new DataAccessException(e);
		}
    }
    
    /**
     * Mirrors removeFromIndexRecursive: deleted accounts go through AccountService.unDelete, live
     * ones are reindexed with their tags, and each box in the subtree has its deleted flag
     * cleared, is saved and is indexed as an update.
     */
    protected void undeleteRecursive(final Transaction tx, SafeBox safeBox){
    	if (safeBox.getSafeBoxType() == SafeBoxType.GROUP){
    		EntityCursor<SafeBox> c =
    				dao.safeBoxByParent.subIndex(safeBox.getId()).entities(tx, CursorConfig.DEFAULT);
    		DBUtils.each(c, new EntityProcessor<SafeBox>(){
    			@Override
    			public boolean process(SafeBox entity) {
    				undeleteRecursive(tx, entity);
    				return true;
    			}});
    	}else{
    		final TagService tagService = SafeServiceLocator.getInstance().getTagService();
    		final AccountService accountService = SafeServiceLocator.getInstance().getAccountService();
    		EntityCursor<Account> c =
    				dao.accountsByParentGroupId.subIndex(safeBox.getId()).entities(tx, CursorConfig.DEFAULT);
    		DBUtils.each(c, new EntityProcessor<Account>(){
				@Override
				public boolean process(Account account) {
					try{
						if (account.isDeleted()){
							accountService.unDelete(account.getId());
						}else{
							indexService.indexAccount(account, false, tagService.readByIds(account.getTags()));
						}
						return true;
					}catch(IOException e){
						throw new DataAccessException(e);
					}
				}});
    	}
    	
		try {
    		if (safeBox.isDeleted()){
    			safeBox.setDeleted(false);
    			save(safeBox);
    		}
			indexService.indexGroup(safeBox, true);
		} catch (IOException e) {
			throw new DataAccessException(e);
		}
    }
    
	public void unDelete(final long key) {
		dao.ds.run(new TransactionAwareWorker(){

			@Override
			public void run(Transaction tx) throws Exception {			
				undeleteRecursive(tx, get(key));
			}});
	}
		
	/**
	 * Removes the record by primary key without touching the search index or its keys.
	 */
	public void destroy(final long id) {
		dao.ds.run(new TransactionWorker(){		
			@Override
			public void doWork() throws Exception {
				dao.safeBoxById.delete(id);
			}});
	}
	
	/**
	 * Permanently removes every soft-deleted box inside one transaction, deleting through the
	 * cursor while iterating.
	 */
	public void destroyAllDeleted(){
		dao.ds.run(new TransactionAwareWorker(){

			@Override
			public void run(Transaction tx) throws Exception {
				EntityCursor<SafeBox> safeBoxs = dao.safeBoxById.entities(tx, CursorConfig.DEFAULT);
				try{
					for (SafeBox safeBox : safeBoxs){
						if (safeBox.isDeleted()){
							safeBoxs.delete();
						}
					}
				}catch (Exception ex){
					throw ex;
				}finally{
					safeBoxs.close();
				}
			}});
	}

	/**
	 * Scans all boxes outside any explicit transaction and returns those flagged deleted.
	 */
	public List<SafeBox> listDeletedGroups() {
		EntityCursor<SafeBox> safeBoxs = dao.safeBoxById.entities();
		List<SafeBox> deletedGroups = new ArrayList<SafeBox>();
		try {
			for (SafeBox r : safeBoxs) {
				if (r.isDeleted()) {
					deletedGroups.add(r);
				}
			}
		} finally {
			safeBoxs.close();
		}
		return deletedGroups;
	}

	public boolean existsRecordsForCurrentUser() {
		long loggedUser = SafeServiceLocator.getInstance().getUserService().getCurrentUser().getId();
		
		return hasSafeBoxKeys(loggedUser);
	}
	
	public boolean hasSafeBoxKeys(long userId){
		return dao.safeBoxKeyByUserId.contains(userId);
	}
	
	/**
	 * Calls the processor on each box from fromGroupId upward. The walk stops when the processor
	 * returns false, after the box whose parentId is 0, or when an id has no stored box.
	 */
	public void runFromBranchToRoot(final EntityProcessor<SafeBox> safeBoxNodeOperation, final long fromGroupId){
		
		dao.ds.run(new TransactionAwareWorker(){
			
			@Override
			public void run(Transaction tx) throws Exception {
				long currentGroupId = fromGroupId;

				boolean cnt = true;
				do{
					SafeBox g = dao.safeBoxById.get(tx, currentGroupId, LockMode.DEFAULT);
					if (g != null) {
						cnt = safeBoxNodeOperation.process(g);
						if (cnt && g.getParentId() == 0){
							cnt = false;
						}else{
							currentGroupId = g.getParentId();
						}
					}else{
						cnt = false;						
					}
				}while (cnt);
			
			}});
			
	}
	
	/**
	 * Pre-order walk from fromSafeBoxId; a false from the processor skips that box's descendants,
	 * while siblings are still visited because the child callback always returns true.
	 */
	public void traverseSafeBoxTree(final EntityProcessor<SafeBox> safeBoxNodeOperation, final long fromSafeBoxId){
		dao.ds.run(new TransactionAwareWorker(){
			@Override
			public void run(Transaction tx) throws Exception {
				traverse(get(fromSafeBoxId), tx);
			}

			void traverse(SafeBox safeBox, final Transaction tx){
				if (!safeBoxNodeOperation.process(safeBox)){
					return;
				}
				
				if (safeBox.getSafeBoxType() == SafeBoxType.GROUP){
					processChildren(safeBox.getId(), new EntityProcessor<SafeBox>(){
						@Override
						public boolean process(SafeBox entity) {
							traverse(entity, tx);
							return true;
						}}, tx);
				}
			}});
	}
	
	public void processChildren(final long parentBoxId, final EntityProcessor<SafeBox> proc, final Transaction tx){
		DBUtils.each(dao.safeBoxByParent.subIndex(parentBoxId).entities(tx, CursorConfig.DEFAULT), proc);		
	}

	@Override
	public List<Long> listAutoGroups(User user) {
		throw new NotImplementedException();
	}

	/**
	 * Private boxes report no auto members; shared ones take the users with read rights on the
	 * parent box.
	 */
	@Override
	public List<User> listAutoGroupUsers(Long groupId) {
		SafeBox safeBox = get(groupId);
		if (safeBox.isPrivateGroup()){
			return Collections.emptyList();
		}else{
			return SafeServiceLocator.getInstance().getAclService().listReadACLUsers(safeBox.getParentId());	
		}
	}
	
	/**
	 * Collects the chain from the box up to the top, leaves out the root group and reverses it so
	 * the topmost box comes first. Example: box 12 under 7 under the root yields [7, 12].
	 */
	public List<SafeBox> getPath(final long safeBoxId){
		final List<SafeBox> result = new ArrayList<SafeBox>();
		runFromBranchToRoot(new EntityProcessor<SafeBox>(){
			@Override
			public boolean process(SafeBox safeBox) {
				// do not add root group
				if (safeBox.getId() != Long.MAX_VALUE){
					result.add(safeBox);
				}
				
				return true;
			}}, safeBoxId);
		Collections.reverse(result);
		return result;
	}

	
	
}
