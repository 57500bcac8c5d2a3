/*
 * Sends e-mail notifications to users, either at once or as a periodic digest of safe box and
 * account changes. Single messages are built by the notification(...) overloads into a
 * Notification that holds the recipient's resource bundle, subject, template name and model.
 * sendNotification renders that template and sends it through the JavaMailSender. Change events
 * are merged per recipient into changesQueue, and a single-thread scheduled executor drains the
 * queue. start() must run first: it creates the sender, sets the enabled flag that lets change
 * events be queued, and schedules the draining. stop() undoes all three.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.app.TemplateService;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.freemarker._TMethod;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.api.ResourceBundleProvider;
import cz.drabevex.securewinbox.api.ServerLifeCycle;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.beans.UserPermissions;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.tickets.Ticket;
import cz.drabevex.securewinbox.utils.DateUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;
import cz.drabevex.securewinbox.utils.SafeUtil;
import cz.drabevex.securewinbox.utils.UserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javax.annotation.Resource;
import javax.mail.MessagingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMailMessage;

public class NotificationService implements ServerLifeCycle {

	private static final Logger log = LoggerFactory.getLogger( NotificationService.class );

	@Autowired
	private TemplateService templateService;

	@Resource
	private UserService userService;
	@Resource
	private ResourceBundleProvider bundleProvider;
	@Resource
	private UserPropertiesService userPropertiesService;
	@Resource
	private BoxService boxService;
	@Resource
	private BoxMetaService boxMetaService;
	@Resource
	private PermissionService permissionService;
	@Resource
	private Config config;

	private final AtomicBoolean enabled = new AtomicBoolean( false );
	/**
	 * Reported by isRunning(); it becomes true after start() even when notifications are disabled.
	 */
	private final AtomicBoolean running = new AtomicBoolean( false );
	/**
	 * Null when smtpHost is blank, and again after stop(); sendNotification then returns false
	 * without building a message.
	 */
	private JavaMailSender mailSender;
	/**
	 * Created only when notifications are enabled, so stop() must allow for null.
	 */
	private ScheduledExecutorService executor;
	/**
	 * One pending digest per recipient user id. Entries are only created, extended or removed
	 * through compute/computeIfPresent, so the updates for one user never overlap.
	 */
	private final Map<Integer, SafeBoxChanges> changesQueue = new ConcurrentHashMap<>();

	/**
	 * Sent immediately with the default template; the same key gives both subject and title, and
	 * the boolean result is discarded.
	 */
	public void notifyWhiteBoxOpened( User whiteUser )
	{
		Notification notification = notification( whiteUser, "m:whitebox.notification.subject" )
										.addTitle( "m:whitebox.notification.subject" )
										.add( "loginLink", createLoginLink( whiteUser ) )
										.addBody( "m:whitebox.notification.body" );
		sendNotification( notification );
	}

	public void notifyWhiteBoxDeleted( User whiteUser )
	{
		Notification notification = notification( whiteUser, "m:whitebox.deleted.notification.subject" )
										.addTitle( "m:whitebox.deleted.notification.subject" )
										.add( "loginLink", createLoginLink( whiteUser ) )
										.addBody( "m:whitebox.deleted.notification.body" );
		sendNotification( notification );
	}

	public void notifyInsufficientWhiteBoxAdmins( ReadOnlyDomain domain )
	{
		// Each officer gets a separate mail; an empty list sends nothing.
		List<User> whiteAdmins = userService.listOfficers( domain.getId() );
		for( User whiteAdmin : whiteAdmins ) {
			notifyWhiteBoxAdmin( whiteAdmin );
		}
	}

	public void notifyWhiteBoxAdmin( User whiteAdmin )
	{
		Notification notification = notification( whiteAdmin, "m:whitebox.notification.insufficient.admins.subject" )
										.addTitle( "m:whitebox.notification.insufficient.admins.subject" )
										.add( "loginLink", createLoginLink( whiteAdmin ) )
										.addBody( "m:whitebox.notification.insufficient.admins.body" );
		sendNotification( notification );
	}

	public boolean sendUserInvitation( User user, Ticket invitation )
	{
		Domain userDomain = userService.getUserDomain( user );
		String domainName = userDomain.getName();

		// The date is the ticket expiry.
		Notification notification = notification( user, "m:user.invitation.subject", "user-invitation.ftl" )
										.add( "link", getInvitationLink( user, invitation ) )
										.add( "username", user.getUsername() )
										.add( "user", userService.makeFullName( user, UserUtil.FullNameVariant.REDUCED ) )
										.add( "date", invitation.getValidUntil() )
										.add( "loginLink", createLoginLink( user ) );
		return sendNotification( notification );
	}

	/**
	 * A reset-password ticket opens the same page as an invitation; the ticket says which it is.
	 */
	public boolean sendResetPasswdInvitation( User user, Ticket ticket )
	{
		// Computed before the lambda so the body text can take the link and the expiry as message
		// arguments when the bundle is applied.
		String link = getInvitationLink( user, ticket );
		Notification notification = notification( user, "m:user.reset.passwd.subject" )
										.addTitle( "m:user.reset.passwd.subject" )
										.add( "loginLink", createLoginLink( user ) )
										.addBody( messages -> Localized._T( messages, "m:user.reset.passwd.body", link, ticket.getValidUntil() ) );
		return sendNotification( notification );
	}

	/**
	 * The ticket id goes into the query string as code=<id>.
	 */
	public String getInvitationLink( User user, Ticket ticket )
	{
		// With ticket id 42 this appends "?code=42" to whatever createAppLink returns for the page
		// path; the user argument plays no part.
		return ResourceUtil.createAppLink( config, "/static/inituser.page" ) + "?code=" + ticket.getId();
	}

	private String createLoginLink( User user )
	{
		// Adds a fragment naming the user's domain and username, e.g. domain "d1" and user "u1"
		// give "...#login/d1/u1". Each call looks up the domain through userService.
		return ResourceUtil.createAppLink( config, "/static/login.page" )
				+ "#login/" + userService.getUserDomain( user ).getName() + '/' + user.getUsername();
	}

	public void sendUserMessage( User user, String message )
	{
		// The body goes out as HTML, so the text is escaped first. '&' is replaced first so the
		// entities produced by later steps are not escaped again, and newlines become <br/> last
		// so those tags survive the '<' escaping. "a<b\nc" becomes "a&lt;b<br/>c".
		Notification notification = notification( user, "m:user.message.subject" )
											.addTitle( "m:user.message.subject" )
											.add( "loginLink", createLoginLink( user ) )
											.addBody( message.replace( "&", "&amp;" )
											  .replace( ">", "&gt;" )
											  .replace( "<", "&lt;" )
											  .replace( "\"", "&quot;" )
											  .replace( "'", "&#39;" )
											  .replace( "\n", "<br/>" ) )
										;
		sendNotification( notification );
	}

	public void notifyUserMoved( User user, Domain domain )
	{
		// One lambda serves as both subject and title, so both are rendered from the same key with
		// the domain name as argument.
		LocalizedText title = messages -> Localized._T( messages, "m:user.moved.subject", domain.getName() );
		Notification notification = notification( user, title )
										.addTitle( title )
										.add( "loginLink", createLoginLink( user ) )
										.addBody( messages -> Localized._T( messages, "m:user.moved.body", domain.getName() ) )
				;
		sendNotification( notification );
	}

	/**
	 * Called after a user is saved, with the copy from before. The login link that every mail
	 * carries names the username, so a user whose username changed is told the new one.
	 */
	public void notifyUserChanged( User user, User orig )
	{
		// Only a username change sends a mail; other field changes send nothing.
		if( ValueUtil.isNotEqual( user.getUsername(), orig.getUsername() ) ) {
			Notification notification = notification( user, "m:user.changed.subject" )
											.addTitle( "m:user.changed.subject" )
											.add( "loginLink", createLoginLink( user ) )
											.addBody( messages -> Localized._T( messages, "m:user.changed.body", user.getUsername() ) );
			sendNotification( notification );
		}
	}

	public void notifySafeAdmin( User user )
	{
		String subject = "m:message.safe.admins.need.init.subj";

		Notification notification = notification( user, subject )
											.addTitle( subject )
											.add( "loginLink", createLoginLink( user ) )
											.addBody( "m:message.safe.admins.need.init" );
		sendNotification( notification );
	}

	public void notifySafeUser( User user )
	{
		String subject = "m:message.safe.admins.need.init.by.user.subj";

		Notification notification = notification( user, subject )
												.addTitle( subject )
												.add( "loginLink", createLoginLink( user ) )
												.addBody( "m:message.safe.admins.need.init.by.user" );
		sendNotification( notification );
	}

	protected void doNotifications()
	{
		// The key set of a ConcurrentHashMap is weakly consistent, so users queued during the loop
		// may be sent now or on the next run.
		for( Integer userId : changesQueue.keySet() ) {
			// Send and remove happen in one atomic step per key. A change for the same user
			// arriving at that moment waits and then starts a fresh entry for the next run, so it
			// is neither lost nor sent twice.
			changesQueue.computeIfPresent( userId, this::sendSafeBoxNotifications );
		}
	}

	/**
	 * Returning null makes computeIfPresent remove the entry whether or not the send succeeded; a
	 * failed mail drops that batch.
	 */
	protected SafeBoxChanges sendSafeBoxNotifications( Integer userId, SafeBoxChanges changes )
	{
		Notification notification = notification( changes.user, "m:safebox.notification.subject", "safebox-notification.ftl" )
				.add( "loginLink", createLoginLink( changes.user ) )
				.add( "changes", changes.changes );
		sendNotification( notification );
		return null;
	}

	public void notifySafeBoxChanged( Box box, Box original )
	{
		if( !enabled.get() ) {
			return;
		}

		log.debug( "NOTIFY: notify box changed: {}", box.getName() );

		// With notifyOnlyEncrypted set, box changes are never queued. Moves and deletions below
		// are not filtered by that setting.
		if( isChanged() ) {
			for( User user : loadTargetUsers( box ) ) {
				// Merges into the user's existing digest or starts one; the lambda runs atomically
				// for that user id.
				changesQueue.compute( user.getId(), ( userId, change ) -> addSafeBoxChanged( change, user, box ) );
			}
		}
	}

	public void notifySafeBoxMoved( Box box, Box destinationBox )
	{
		if( !enabled.get() ) {
			return;
		}

		log.debug( "NOTIFY: notify box moved: {}", box.getName() );

		for( User user : loadTargetUsers( box ) ) {
			changesQueue.compute( user.getId(), ( userId, change ) -> addSafeBoxMoved( change, user, box, destinationBox ) );
		}
	}

	public void notifySafeBoxDeleted( Box box )
	{
		if( !enabled.get() ) {
			return;
		}

		log.debug( "NOTIFY: notify box deleted: {}", box.getName() );

		for( User user : loadTargetUsers( box ) ) {
			changesQueue.compute( user.getId(), ( userId, change ) -> addSafeBoxDeleted( change, user, box ) );
		}
	}

	public void notifyAccountChanged( SafeAccount account, boolean protectedChanges )
	{
		if( !enabled.get() ) {
			return;
		}

		log.debug( "NOTIFY: notify account changed: {}", account.getName() );

		// Recipients of account events come from the account's parent box.
		Box parent = boxService.get( account.getParentId() );

		// protectedChanges set to true queues the change even when notifyOnlyEncrypted is on.
		if( isChanged( protectedChanges ) ) {
			for( User user : loadTargetUsers( parent ) ) {
				changesQueue.compute( user.getId(), ( userId, change ) -> addAccountChanged( change, user, parent, account ) );
			}
		}
	}

	public void notifyAccountMoved( SafeAccount account, Box srcBox, Box destBox )
	{
		if( !enabled.get() ) {
			return;
		}

		log.debug( "NOTIFY: notify account moved: {}", account.getName() );

		// Recipients are taken from the source box, not the destination.
		for( User user : loadTargetUsers( srcBox ) ) {
			changesQueue.compute( user.getId(), ( userId, change ) -> addAccountMoved( change, user, srcBox, account, destBox ) );
		}
	}

	public void notifyAccountDeleted( SafeAccount account )
	{
		if( !enabled.get() ) {
			return;
		}

		log.debug( "NOTIFY: notify account deleted: {}", account.getName() );

		Box parent = boxService.get( account.getParentId() );

		for( User user : loadTargetUsers( parent ) ) {
			changesQueue.compute( user.getId(), ( userId, change ) -> addAccountDeleted( change, user, parent, account ) );
		}
	}

	/**
	 * Add safe box change to aggregated list.
	 */
	private SafeBoxChanges addSafeBoxChanged( SafeBoxChanges change, User user, Box safeBox )
	{
		SafeBoxChanges result = getSafeBoxChanges( change, user );

		// Runs inside compute on the thread that reported the change, so the author named in the
		// digest is the user bound to that thread, not the executor thread.
		User currentUser = UserContext.currentUser();
		String userName = userService.makeFullName( currentUser, UserUtil.FullNameVariant.REDUCED );

		result.addSafeBoxChange( userName, safeBox );
		return result;
	}

	private SafeBoxChanges addSafeBoxMoved( SafeBoxChanges change, User user, Box safeBox, Box destinationBox )
	{
		SafeBoxChanges result = getSafeBoxChanges( change, user );

		User currentUser = UserContext.currentUser();
		String userName = userService.makeFullName( currentUser, UserUtil.FullNameVariant.REDUCED );

		result.addSafeBoxMoved( userName, safeBox, destinationBox );
		return result;
	}

	private SafeBoxChanges addSafeBoxDeleted( SafeBoxChanges change, User user, Box safeBox )
	{
		SafeBoxChanges result = getSafeBoxChanges( change, user );

		User currentUser = UserContext.currentUser();
		String userName = userService.makeFullName( currentUser, UserUtil.FullNameVariant.REDUCED );

		result.addSafeBoxDeleted( userName, safeBox );
		return result;
	}

	private SafeBoxChanges addAccountChanged( SafeBoxChanges change, User user, Box parent, SafeAccount account )
	{
		SafeBoxChanges result = getSafeBoxChanges( change, user );

		User currentUser = UserContext.currentUser();
		String userName = userService.makeFullName( currentUser, UserUtil.FullNameVariant.REDUCED );

		result.addAccountChange( userName, parent, account );
		return result;
	}

	private SafeBoxChanges addAccountMoved( SafeBoxChanges change, User user, Box parent, SafeAccount account, Box destinationBox )
	{
		SafeBoxChanges result = getSafeBoxChanges( change, user );

		User currentUser = UserContext.currentUser();
		String userName = userService.makeFullName( currentUser, UserUtil.FullNameVariant.REDUCED );

		result.addAccountMoved( userName, parent, account, destinationBox );
		return result;
	}

	private SafeBoxChanges addAccountDeleted( SafeBoxChanges change, User user, Box parent, SafeAccount account )
	{
		SafeBoxChanges result = getSafeBoxChanges( change, user );

		User currentUser = UserContext.currentUser();
		String userName = userService.makeFullName( currentUser, UserUtil.FullNameVariant.REDUCED );

		result.addAccountDeleted( userName, parent, account );
		return result;
	}

	private SafeBoxChanges getSafeBoxChanges( SafeBoxChanges change, User user )
	{
		SafeBoxChanges result;
		// The first change for a user arrives with a null entry from compute and gets a new
		// digest; later changes append to the same one.
		if( change != null ) {
			result = change;
		}
		else {
			result = new SafeBoxChanges( user, config );
		}
		return result;
	}

	private boolean isChanged()
	{
		// For the 1-arg form the setting alone decides: true means plain box changes are skipped.
		boolean notifyOnlyEncrypted = config.getBoolean( "notifyOnlyEncrypted" );
		return !notifyOnlyEncrypted;
	}

	private boolean isChanged( boolean protectedChanges )
	{
		boolean notifyOnlyEncrypted = config.getBoolean( "notifyOnlyEncrypted" );
		return !notifyOnlyEncrypted || protectedChanges;
	}

	/**
	 * Create notification.
	 * @param user Notified user.
	 * @param subject Constant subject.
	 * @return Notification.
	 */
	public Notification notification( User user, String subject )
	{
		// Falls back to the generic template that renders the "title" and "message" model entries.
		return notification( user, subject, "mail-notification.ftl" );
	}

	/**
	 * Create notification with subject message with parameters.
	 * @param user Notified user.
	 * @param subjectProvider Subject provider with parameters.
	 * @return Notification.
	 */
	public Notification notification( User user, Function<ResourceBundle, String> subjectProvider )
	{
		return notification( user, subjectProvider, "mail-notification.ftl" );
	}

	/**
	 * Create notification with template.
	 * @param user Notified user.
	 * @param subject Message for subject.
	 * @param template Template name.
	 * @return Notification.
	 */
	public Notification notification( User user, String subject, String template )
	{
		// Wraps the key in a lambda so all overloads meet in the one that resolves the subject
		// against the recipient's bundle.
		return notification( user, messages -> Localized._T( messages, subject ), template );
	}

	/**
	 * Create notification with template.
	 * @param user Notified user.
	 * @param subjectProvider Subject with template parameters.
	 * @param template Template name.
	 * @return Notification.
	 */
	public Notification notification( User user, Function<ResourceBundle, String> subjectProvider, String template )
	{
		// The bundle is chosen per recipient and the subject is resolved right away; later
		// addTitle/addBody calls use this same bundle.
		ResourceBundle messages = bundleProvider.getBundle( user );
		return new Notification( user, messages, subjectProvider.apply( messages ), template );
	}

	/**
	 * Send and render notification.
	 */
	boolean sendNotification( Notification notification )
	{
		User user = notification.getUser();
		log.debug( "NOTIFY: send notification to: {}", user.getUuid() );

		if( mailSender == null ) {
			log.debug( "NOTIFY: mail sender is not defined" );
			return false;
		}
		if( ValueUtil.isNotBlank( user.getMail() ) ) {

			log.debug( "NOTIFY: user mail: {}", user.getMail() );

			try {
				Map<String, Object> model = notification.getModel();

				// Written into the notification's own model, so it replaces any "_T" entry added
				// earlier and stays there if the same Notification is sent again.
				model.put( "_T", new _TMethod( notification.getMessages() ) );

				MimeMailMessage message = new MimeMailMessage( mailSender.createMimeMessage() );
				message.setTo( user.getMail() );
				// The sender address is read from config on every send.
				message.setFrom( config.get( "fromAddress" ) );
				String subject = notification.getSubject();
				message.setSubject( subject );

				String messageBody = templateService.render( notification.getTemplate(), model );
				// The true flag sends the body as HTML, which is why sendUserMessage escapes its
				// text.
				message.getMimeMessageHelper().setText( messageBody, true );

				log.debug( "NOTIFY: mail subj: {}", subject );
				log.debug( "NOTIFY: mail body:\n{}", messageBody );

				mailSender.send( message.getMimeMessage() );
				return true;
			}
			catch( IOException | MessagingException | MailException e ) {
				// Only the message is logged as an error; the stack trace appears at debug level.
				log.error( "NOTIFY: failed create notification message: {}", e.getMessage() );
				log.debug( "NOTIFY: exception", e );
			}
		}
		else {
			log.debug( "NOTIFY: user doesn't have mail" );
		}
		return false;
	}

	/**
	 * Nacte seznam uzivatelu, kterym se ma odeslat notifikace.
	 */
	private List<User> loadTargetUsers( Box safeBox )
	{
		log.debug( "NOTIFY: load target users for: {}", safeBox.getName() );

		// watcher
		final Set<Integer> watchers = boxMetaService.listWatchingUsers( safeBox );
		List<User> users = new ArrayList<>( watchers.size() );
		for( Integer userId : watchers ) {
			// Every watcher id is loaded through userService.
			User user = userService.load( userId );
			// vsem watcherum, kteri maji povolene notifikace vyberu
			if( ValueUtil.isTrue( user.getEnabled() )
				&& userPropertiesService.getBooleanProperty( user.getId(), "enableSafeNotification", true ) ) {

				log.debug( "NOTIFY: adding watching user: {}", user.getUsername() );
				users.add( user );
			}
		}

		// users with right
		boolean notifyOnlyToWatchers = config.getBoolean( "notifyOnlyToWatchers" );
		if( !notifyOnlyToWatchers ) {
			log.debug( "NOTIFY: adding users with modify permission" );
			final List<UserPermissions> usersRights = permissionService.listPermissions( safeBox );
			for( UserPermissions userRights : usersRights ) {
				User user = userRights.getUser();
				// Tests against all watchers, including those dropped above, so a watcher who
				// turned notifications off is not added back through permissions.
				if( !watchers.contains( user.getId() ) && ValueUtil.isTrue( user.getEnabled() ) ) {
					if( !userPropertiesService.getBooleanProperty( user.getId(), "notifyOnlyWatched", false ) ) {
						final Permissions perms = userRights.getEffectiveRights();
						if( perms.canModify() && ValueUtil.isNotBlank( user.getMail() ) ) {

							log.debug( "NOTIFY: adding user : {} - {}", user.getUsername(), user.getMail() );
							users.add( user );
						}
					}
				}
			}
		}

		// remove current user
		boolean notifySelf = config.getBoolean( "notifySelf" );
		if( !notifySelf ) {
			// Needs a user bound to the current thread; the change notifiers call this on the
			// caller's thread.
			final User currentUser = UserContext.currentUser();
			log.debug( "NOTIFY: removing current user: {} - suppressed self notification", currentUser.getUsername() );
			// Removes by id, so the acting user is dropped whichever source added them.
			users.removeIf( user -> ValueUtil.isEqual( user.getId(), currentUser.getId() ) );
		}

		return users;
	}


	//
	// Server life cycle
	//

	@Override
	public void start()
	{
		// The sender is created even when notifications are disabled, so the immediate mails
		// (invitations, resets and so on) still go out.
		mailSender = createSender();
		enabled.set( config.getBoolean( "notifyEnabled" ) );

		if( enabled.get() ) {

			int aggregationMinutes = config.getInt( "notifyAggregation" );
			// Values below 2 become 1, so 0 or -5 give a 1-minute cycle while 15 stays 15. The
			// value is used as both initial delay and period.
			if( aggregationMinutes <= 1 ) {
				aggregationMinutes = 1;
			}

			executor = Executors.newSingleThreadScheduledExecutor();
			// Under ScheduledExecutorService rules, if a doNotifications run throws, later runs
			// are no longer scheduled.
			executor.scheduleAtFixedRate( this::doNotifications, aggregationMinutes, aggregationMinutes, TimeUnit.MINUTES );
		}

		running.set( true );
	}

	private JavaMailSender createSender()
	{
		// A blank host leaves the service without a sender, and every sendNotification returns
		// false.
		String smtpHost = config.get( "smtpHost" );
		if( ValueUtil.isBlank( smtpHost ) ) {
			return null;
		}

		JavaMailSenderImpl sender = new JavaMailSenderImpl();
		sender.setHost( smtpHost );
		sender.setPort( config.getInt( "smtpPort" ) );

		Properties props = new Properties();
		String username = config.get( "smtpUsername" );
		// SMTP authentication is enabled only when a username is configured; the password is then
		// read with it.
		if( ValueUtil.isNotBlank( username ) ) {
			sender.setUsername( username );
			sender.setPassword( config.get( "smtpPassword" ) );

			props.setProperty( "mail.smtp.auth", "true" );
		}
		else {
			props.setProperty( "mail.smtp.auth", "false" );
		}

		sender.setJavaMailProperties( props );
		// UTF-8 is used for subject and body when no other charset is given.
		sender.setDefaultEncoding( "UTF-8" );

		return sender;
	}

	@Override
	public boolean isRunning()
	{
		return running.get();
	}

	@Override
	public int getPhase()
	{
		return Integer.MIN_VALUE + 30;
	}

	@Override
	public void stop()
	{
		if( executor != null ) {
			// shutdown() lets a digest run in progress finish. The service waits up to 5 seconds,
			// then interrupts and waits 5 more; digests still queued are not sent.
			executor.shutdown();
			// Wait a while for existing tasks to terminate
			try {
				if( !executor.awaitTermination( 5, TimeUnit.SECONDS ) ) {
					executor.shutdownNow(); // Cancel currently executing tasks
					// Wait a while for tasks to respond to being cancelled
					if( !executor.awaitTermination( 5, TimeUnit.SECONDS ) ) {
						log.error( "Notification executor did not terminate" );
					}
				}
			}
			catch( InterruptedException ie ) {
				// (Re-)Cancel if current thread also interrupted
				executor.shutdownNow();
				// Preserve interrupt status
				Thread.currentThread().interrupt();
			}
			executor = null;
		}
		// Clearing these makes later change events return early and direct notifications return
		// false.
		mailSender = null;
		enabled.set( false );
		running.set( false );
	}


	//
	// POJO's
	//

	public static class SafeBoxChanges {
		/**
		 * Recipient of this digest; config is kept so every entry can build an absolute
		 * application link.
		 */
		public final User user;
		public final Config config;
		/**
		 * Mutated only inside the compute callbacks on changesQueue, which serialize access for
		 * one user; the template reads it as the "changes" model entry.
		 */
		public final List<SafeBoxChange> changes = new ArrayList<>();

		SafeBoxChanges( User user, Config config )
		{
			this.user = user;
			this.config = config;
		}

		public void addAccountChange( String userName, Box parent, SafeAccount account )
		{
			// Account changes and moves link to the account page; deletions link to the
			// deleted-items page instead, because the item is gone.
			String link = accountLink( account );
			changes.add( new SafeBoxChange( userName, parent, account, link ) );
		}

		public void addAccountMoved( String userName, Box parent, SafeAccount account, Box destinationBox )
		{
			String link = accountLink( account );
			SafeBoxChange change = new SafeBoxChange( userName, parent, account, link );
			// For a move into the WHITEBOX type, destination holds the message key
			// "m:whitebox.into" instead of a box name, and the template has to deal with it.
			if( destinationBox.getType() == BoxType.WHITEBOX ) {
				change.setDestination( "m:whitebox.into" );
			}
			else {
				change.setDestination( destinationBox.getName() );
			}
			changes.add( change );
		}

		public void addAccountDeleted( String userName, Box parent, SafeAccount account )
		{
			String link = thrashLink();
			SafeBoxChange change = new SafeBoxChange( userName, parent, account, link );
			change.setDeleted( true );
			changes.add( change );
		}

		public void addSafeBoxChange( String userName, Box box )
		{
			String link = safeBoxLink( box );
			changes.add( new SafeBoxChange( userName, box, link ) );
		}

		public void addSafeBoxMoved( String userName, Box box, Box destinationBox )
		{
			String link = safeBoxLink( box );
			SafeBoxChange change = new SafeBoxChange( userName, box, link );
			// Box moves always record the destination's name; only account moves make the WHITEBOX
			// exception.
			change.setDestination( destinationBox.getName() );
			changes.add( change );
		}

		public void addSafeBoxDeleted( String userName, Box box )
		{
			String link = thrashLink();
			SafeBoxChange change = new SafeBoxChange( userName, box, link );
			change.setDeleted( true );
			changes.add( change );
		}

		private String accountLink( SafeAccount account )
		{
			return ResourceUtil.createAppLink( config, SafeUtil.accountUri( account ) );
		}

		private String safeBoxLink( Box box )
		{
			return ResourceUtil.createAppLink( config, SafeUtil.safeBoxUri( box ) );
		}

		private String thrashLink()
		{
			return ResourceUtil.createAppLink( config, "/static/safe-deleted.page" );
		}
	}

	/**
	 * One line of a digest. It is read by the template through its getters, and only destination
	 * and deleted can be changed after it is built.
	 */
	public static class SafeBoxChange {
		/**
		 * Stamped when the change is queued, not when the digest is sent, so entries in one mail
		 * can span a whole aggregation period.
		 */
		public final Date when = DateUtil.now();
		final String userName;
		final String safeBoxName;
		final String accountName;
		final String link;
		String destination;
		boolean deleted;

		SafeBoxChange( String userName, Box safeBox, String link )
		{
			this( userName, safeBox, null, link );
		}

		SafeBoxChange( String userName, Box safeBox, SafeAccount account, String link )
		{
			this.userName = userName;
			this.safeBoxName = safeBox.getName();
			// accountName is null for box-level entries, which is how an entry for a box differs
			// from one for an account.
			this.accountName = account != null ? account.getName() : null;
			this.link = link;
		}

		public Date getWhen()
		{
			return when;
		}

		public String getUserName()
		{
			return userName;
		}

		public String getLink()
		{
			return link;
		}

		public String getSafeBoxName()
		{
			return safeBoxName;
		}

		public String getAccountName()
		{
			return accountName;
		}

		public String getDestination()
		{
			return destination;
		}

		public void setDestination( String destination )
		{
			this.destination = destination;
		}

		public boolean isDeleted()
		{
			return deleted;
		}

		public void setDeleted( boolean deleted )
		{
			this.deleted = deleted;
		}
	}

	/**
	 * Built through the notification(...) factory and filled by chained calls. addTitle stores
	 * "title" and addBody stores "message"; add stores any key. Text variants are resolved against
	 * the recipient's bundle at the time of the call, not at render time.
	 */
	public static class Notification {
		final User user;
		final Map<String, Object> model = new HashMap<>();
		final ResourceBundle messages;
		final String subject;
		final String template;

		Notification( User user, ResourceBundle messages, String subject, String template )
		{
			this.user = user;
			this.messages = messages;
			this.subject = subject;
			this.template = template;
		}

		public User getUser()
		{
			return user;
		}

		public ResourceBundle getMessages()
		{
			return messages;
		}

		public String getSubject()
		{
			return subject;
		}

		public String getTemplate()
		{
			return template;
		}

		public Map<String, Object> getModel()
		{
			return model;
		}

		public Notification addTitle( LocalizedText title )
		{
			model.put( "title", title.apply( messages ) );
			return this;
		}

		public Notification addTitle( String title )
		{
			// String titles and bodies are treated as keys and passed through Localized._T with
			// this notification's bundle.
			model.put( "title", Localized._T( messages, title ) );
			return this;
		}

		public Notification addBody( LocalizedText message )
		{
			model.put( "message", message.apply( messages ) );
			return this;
		}

		public Notification addBody( String message )
		{
			model.put( "message", Localized._T( messages, message ) );
			return this;
		}

		/**
		 * A lambda argument resolves to this overload, since Object is not a functional interface;
		 * the lambda is applied to the bundle at once.
		 */
		public Notification add( String key, LocalizedText value )
		{
			model.put( key, value.apply( messages ) );
			return this;
		}

		public Notification add( String key, Object value )
		{
			// Stores the value as given, e.g. a Date or a list, for the template to format.
			model.put( key, value );
			return this;
		}
	}

	/**
	 * A named Function<ResourceBundle, String> so lambdas pick the LocalizedText overloads of
	 * Notification; it can still be passed wherever a Function is expected, as notifyUserMoved
	 * does.
	 */
	@FunctionalInterface
	public static interface LocalizedText extends Function<ResourceBundle, String>
	{
	}
}
