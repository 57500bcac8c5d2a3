/*
 * Runs the application's embedded Restlet web server as a Spring-wired Application and
 * ServerControlProvider. start validates the configuration, loads or creates the installation ID
 * and initialises SecureConfig. It then builds a Restlet Component with Jetty-backed HTTP, HTTPS
 * and optional registration HTTPS servers, rebuilding it when a port cannot be bound. A startup
 * host answers while the component comes up and is removed when start finishes, and a fallback
 * host sits last. An atomic State value gates stop, restart and softRestart, and a stored restart
 * reason makes the next start revert the config and restart the Spring lifecycle.
 */
package cz.drabevex.securewinbox.server;

import cz.drabevex.libs.app.Application;
import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigInvalidException;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.crypto.RandomKeyGenerator;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.AppInfo;
import cz.drabevex.securewinbox.api.ConfigService;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.api.ServerControlProvider;
import cz.drabevex.securewinbox.config.enums.WebHTTPMode;
import cz.drabevex.securewinbox.server.restlet.AdministrationApp;
import cz.drabevex.securewinbox.server.restlet.JettyServerHelper;
import cz.drabevex.securewinbox.server.restlet.RegistrationApp;
import cz.drabevex.securewinbox.server.restlet.SecureWinboxRestletApplication;
import cz.drabevex.securewinbox.server.restlet.StartupApp;
import cz.drabevex.securewinbox.utils.LicenseUtil;
import cz.drabevex.securewinbox.utils.NetUtils;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.annotation.PreDestroy;

import org.restlet.Component;
import org.restlet.Restlet;
import org.restlet.Server;
import org.restlet.data.Parameter;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.routing.VirtualHost;
import org.restlet.util.Series;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.LifecycleProcessor;

@SuppressWarnings("javadoc")
public class SecureWinboxServer implements Application, ServerControlProvider
{
	private static final Logger log = LoggerFactory.getLogger(SecureWinboxServer.class);
	
	@Autowired
	private Config config;
	
	@Autowired
	private ConfigService configService;
	
	@Autowired
	private FilePathProvider filePathProvider;
	
	@Autowired
	private ApplicationContext spring;
	
	private Component component;

	/**Server state */
	enum State {
		STOPPED, STARTING, RESTARTING, STOPPING, RUNNING
	}
	
	/**
	 * restart, softRestart and stop change this with compareAndSet or getAndSet, so a concurrent
	 * second request sees the new state and is refused; start and doStop set it unconditionally.
	 */
	private final AtomicReference<State> state = new AtomicReference<>(State.STOPPED);
	/**
	 * Set only through setRestartReason and never cleared here, so once set, every later start
	 * first reverts the config and restarts the Spring lifecycle.
	 */
	private Exception restartReason;
	/**
	 * Captured from configService.isRestartNeeded on each start and reported by
	 * isMarkedForRestart; softRestart leaves it unchanged.
	 */
	private boolean restartFlag = false;
	
	/**
	 * Each server field is assigned only when that server is added to the component;
	 * logServerStatus skips the ones still null.
	 */
	private JettyServer httpServer;
	private JettyServer httpsServer;
	private JettyServer regHttpsServer;
	/**
	 * Filled by loadInstID; keeps its previous value, null on the first start, when inst.id fails
	 * with an error other than missing or empty.
	 */
	private String instID;
	/**
	 * Regenerated by initContextID on every start and on every soft restart whose config
	 * validates, so it changes each time.
	 */
	private String contextID;
	
	@Autowired
	private SecureConfig secureConfig;
	
	public void start() throws Exception {
		state.set(State.STARTING);
		log.info("{} {} {} starting...", getName(), getVersion(), "2025-04-11 16:05:02");
		
		if (restartReason != null) {
			// we crashed during start try to recover
			// revert to last known working config
			configService.revertConfig();
			
			// restart spring
			LifecycleProcessor lifecycleProcessor = spring.getBean(LifecycleProcessor.class);
			// The lifecycle is stopped only if it is running, but always started afterwards, so a
			// lifecycle left stopped by a failed attempt is brought back up.
			if (lifecycleProcessor.isRunning()) {
				lifecycleProcessor.stop();
			}
			lifecycleProcessor.start();
		}
		
		// check if restart is needed, before we validate and update config
		restartFlag = configService.isRestartNeeded();
		
		// On success the server starts before updateConfig and the new context ID, and the startup
		// host is removed last, so clients get the startup app until all of this is done. If
		// validation fails, or if startServer throws, state stays STARTING.
		if (configService.validateConfig()) {
			// config valid
			startServer();
			
			configService.updateConfig();
			initContextID();
			
			removeStartupHost();
			
			state.set(State.RUNNING);
			
		} else {
			throw new ConfigInvalidException("invalid configuration.properties files -> see log for details");
		}
		
	}
	
	private void startServer() throws Exception {
		log.debug("Starting system provider...");

	    // Order is installation ID, then SecureConfig initialisation with the default password,
	    // then the web server.
	    this.loadInstID();
		secureConfig.initializeConfig();
		secureConfig.initializeWithDefaultPassword();
		
		startRestletServer();		
	}
	
	private void loadInstID() {
        Path instIDFile = Paths.get(filePathProvider.getPath("inst.id"));
        try(Stream<String> s = Files.lines(instIDFile)) {
            instID = s.findFirst().get(); // only the first line is used
        } catch (FileNotFoundException | NoSuchFileException | NoSuchElementException e) {
        	// Both a missing file and an empty one lead here, the empty case because findFirst
        	// yields nothing and get throws NoSuchElementException.
        	log.warn("Cannot found Installation ID string from '{}'! ({}) => generating new ID", instIDFile.toAbsolutePath(), e.getMessage());
        	instID = new RandomKeyGenerator().createKeyString(8);
        	log.info("Installation ID: {}", this.instID);
        	try {  //create new file with generated ID ...
	        	Files.write(instIDFile, Collections.singleton(this.instID));
        	}catch (IOException we) {
        		// A failed write is only logged, so the next start finds no file and generates a
        		// different ID.
        		log.warn("Failed to write Installation ID string to '" + instIDFile.toAbsolutePath() + "'! " + we.getMessage() );
			}
        	
        } catch (IOException e) {
       		// Any other read error leaves instID unchanged.
       		log.warn("Failed to read Installation ID string from '{}'! ({})", instIDFile.toAbsolutePath(), e.getMessage());
        }
	}
	
	private void initContextID() {
		contextID = new RandomKeyGenerator().createKeyString(16);
		log.debug("Context ID: {}", contextID);
	}
	
	private void startRestletServer() throws Exception {
		// The pre-decrement allows nine attempts: the first runs with retries 9 and the ninth with
		// retries 1, where a BindException is rethrown instead of retried.
		int retries = 10;
		
		log.debug("Starting restlet server...");
		
		// retry the start while the port cannot be bound
		while (--retries > 0) {
			
			try {	
				startRestletServerInterfaces();
				// With retries at 0 the next --retries yields -1 and the loop ends.
				retries = 0;
				
			} catch (BindException e) {
				// The failed component is stopped and dropped; the next attempt builds a
				// completely new one.
				stopWebServer();
								
				if (retries > 1) {
					log.debug("stopping restlet component...");
					log.debug("waiting for previous server shutdown to complete...");
					// wait a little while
					waitALittleWhile();
					
					continue;
				} else {
					throw e;
				}
			}
			
		}
		
	}
	
	/**
	 * Stop the web server component (without state change)
	 * @throws Exception When stopping fails
	 */
	private void stopWebServer() throws Exception {
		component.stop();
		component.getServers().clear();
		// A null component lets doStop skip the web server when none was started.
		component = null;
	}
	
	/**
	 * Start the web server component with all interfaces
	 * @throws Exception When starting fails
	 */
	private void startRestletServerInterfaces() throws Exception {
		// Build order matters: the startup host goes first so removeStartupHost can take index 0,
		// the configured hosts follow, and the fallback host is added last.
		component = new Component();
					
		component.getServers().clear();
		component.getContext().getParameters().add("reuseAddress", "true"); // allow server socket of the server to be in TIME_WAIT state
		component.getClients().add(Protocol.FILE).getContext().getParameters().add("timeToLive", "360000"); // set the file: client cache time
		component.getDefaultHost().detach(SecureWinboxRestletApplication.class);
		component.getHosts().clear();
		// Engine.getInstance() is process-wide, so clearing its registered servers replaces the
		// connectors for the whole JVM with the two JettyServerHelper instances registered next.
		Engine.getInstance().getRegisteredServers().clear();

		Engine.getInstance().getRegisteredServers().add(new JettyServerHelper(Protocol.HTTP));
		JettyServerHelper httpsHelper = new JettyServerHelper(Protocol.HTTPS);
		Engine.getInstance().getRegisteredServers().add(httpsHelper);
		
		// attach startup host to inform user about the server starting up
		attachStartupHost();
		
		// attach http / https interfaces to the component
		attachHttpServer();
		
		// registration application listens only on separate dedicated https port
		attachRegistrationServer();

		// add fallback host at the end of the host list
		attachFallbackHost();
				
		// start component
		component.start();

		// note running interfaces
		logServerStatus();		
	}

	private void attachFallbackHost() {
		// Being last in the host list, it receives only requests that no earlier host matched.
		VirtualHost vhost = new VirtualHost(component.getContext());
		component.getHosts().add(vhost);
		vhost.attach("", new FallbackApp());
	}
	
	private void attachStartupHost() {
		// With no domain, port or scheme set, this first host takes requests ahead of the
		// configured hosts until removeStartupHost drops it.
		VirtualHost vhost = new VirtualHost(component.getContext());
		component.getHosts().add(vhost);
		vhost.attach("", new StartupApp());
	}
	
	private void removeStartupHost() throws Exception {
		// Index 0 is the startup host only because startRestletServerInterfaces clears the hosts
		// and attaches it first; updateHosts applies the removal to the running component.
		component.getHosts().remove(0);
		component.updateHosts();
	}
	
	private void attachRegistrationServer() {
		// A registration server is added only when altRegAddress is true, regHttpsPort is non-zero
		// and regHttpsKeystore is non-empty; otherwise nothing is added and regHttpsServer is not
		// assigned.
		boolean altRegAddress = config.getOptionalBoolean("altRegAddress", false);
		if (altRegAddress) {
			int httpsPort = config.getInt("regHttpsPort");
			if (httpsPort != 0) {
				String host = config.get("regAddress");
				List<String> hostnames = config.getValues("regHostnames");
				String httpsKeystoreFile = config.get("regHttpsKeystore");
				String httpsKeystorePassword = config.get("regHttpsKeystorePassword");
				if (ValueUtil.isNotEmpty(httpsKeystoreFile)) {
					regHttpsServer = addHttpsServer(host, httpsPort, "regHttpsKeystore", httpsKeystoreFile, httpsKeystorePassword);	
					String appPath = ResourceUtil.resolveAppPath(config);
					
					RegistrationApp app = new RegistrationApp(spring); 
					VirtualHost vhost = addVirtualHost("https", host, hostnames, httpsPort);
					// The registration app is attached at the same app path as the main app, but
					// on its own vhost bound to the dedicated port.
					vhost.attach(appPath, app);
				}
			}
		}
	}
	
	private VirtualHost addVirtualHost(String scheme, String host, List<String> hostnames, int port) {
		VirtualHost vhost = new VirtualHost(component.getContext());
		
		List<String> hosts = new ArrayList<>();
		List<String> ports = new ArrayList<>();
		
		// Extra hostnames widen what the vhost matches: their host parts join the configured
		// address in the domain value, and their port parts join the configured port in the port
		// value.
		parseHostsAndPorts(hostnames, hosts, ports);
		
		vhost.setHostDomain(NetUtils.buildDomainHost(host, hosts));
		vhost.setHostPort(NetUtils.buildDomainHost(Integer.toString(port), ports));
		vhost.setHostScheme(scheme);

		component.getHosts().add(vhost);
		 	
		return vhost;
	}

	/**
	 * Splits each entry at its first colon: "example.org:8443" adds host "example.org" and port
	 * "8443", while "example.org" adds only a host. A null list leaves both lists empty.
	 */
	private void parseHostsAndPorts(List<String> hostnames, List<String> hosts, List<String> ports) {
		if (hostnames != null) {
			for (String hostname : hostnames) {
				int col = hostname.indexOf(':');
				if (col != -1) {
					String host = hostname.substring(0, col);
					String port = hostname.substring(col+1);
					hosts.add(host);
					ports.add(port);
				} else {
					hosts.add(hostname);
				}
			}
		}
	}
	
	private void attachHttpServer() throws ConfigValueException {
		String appPath = ResourceUtil.resolveAppPath(config);
		SecureWinboxRestletApplication app = spring.getBean(SecureWinboxRestletApplication.class);
		AdministrationApp adminApp = spring.getBean(AdministrationApp.class);
		String host = config.get("webAddress");
		
		// HTTPS is configured first, and that step may also rewrite the httpsKeystore or
		// httpsKeystorePassword config entries.
		configureHttpsServer(appPath, host, app, adminApp);
		configureHttpServer(appPath, host, app, adminApp);
		
	}
	
	private void configureHttpServer(String appPath, String host, Restlet app, AdministrationApp adminApp) {

		WebHTTPMode mode = config.getEnum("webHTTPMode", WebHTTPMode.class);
		boolean redirectToHttps = config.getOptionalBoolean("redirectToHttps", false);
		// HTTP is opened when the mode is anything but DISABLED or when redirectToHttps is on, so
		// enabling the redirect with HTTP disabled still opens webPort with both apps attached.
		if (mode != WebHTTPMode.DISABLED || redirectToHttps) {
			int port = config.getInt("webPort");
			httpServer = addHttpServer(host, port);
			httpServer.enabledWebSocket();
			List<String> hostnames = config.getValues("webHostnames");
			VirtualHost vhost = addVirtualHost("http", host, hostnames, port);
			vhost.attach(appPath, app);
			vhost.attach(appPath + "/admin", adminApp);
		}
	}

	private void configureHttpsServer(String appPath, String host, Restlet app, AdministrationApp adminApp) throws ConfigValueException {
		int httpsPort = config.getInt("httpsPort");
		String httpsKeystoreFile = config.get("httpsKeystore");
		String httpsKeystorePassword = config.get("httpsKeystorePassword");
		
		// A password with no keystore file falls back to keys/httpsKeystore/ssl.p12 when that file
		// exists, otherwise the password is cleared. Either way setModified(false) keeps the
		// adjustment from leaving the config marked as modified.
		if (ValueUtil.isNotEmpty(httpsKeystorePassword) && ValueUtil.isEmpty(httpsKeystoreFile)) {
			if (new File(filePathProvider.getPath("keys/httpsKeystore/ssl.p12")).exists()) {
				httpsKeystoreFile = "ssl.p12";
				config.set("httpsKeystore", httpsKeystoreFile);
				config.setModified(false);
			} else {
				config.set("httpsKeystorePassword", (String)null);
				config.setModified(false);
			}
		}
		
		// A port of 0 or an empty keystore name disables HTTPS with only a debug log, not an
		// error.
		if (httpsPort != 0) {
			if (ValueUtil.isNotEmpty(httpsKeystoreFile)) {

				httpsServer = addHttpsServer(host, httpsPort, "httpsKeystore", httpsKeystoreFile, httpsKeystorePassword);
				httpsServer.enabledWebSocket();
				List<String> hostnames = config.getValues("webHostnames");
				VirtualHost vhost = addVirtualHost("https", host, hostnames, httpsPort);
				vhost.attach(appPath, app);
				vhost.attach(appPath + "/admin", adminApp);
				
			} else {
				log.debug("httpsKeystoreFile not set -> HTTPS server disabled");
			}
		} else {
			log.debug("httpsPort not set -> HTTPS server disabled");
		}
	}

	private void logServerStatus() {
		if (httpServer != null) 
		{
			logServerStatus(httpServer);
		}
		if (httpsServer != null) 
		{
			logServerStatus(httpsServer);
		}
		if (regHttpsServer != null) 
		{
			logServerStatus(regHttpsServer);
		}
	}
	
	private void logServerStatus(Server server) {
		// The scheme comes from the server's first protocol, so an HTTPS server logs "https".
		String scheme = server.getProtocols().get(0).getSchemeName();
		String host = server.getAddress();
		int port = server.getPort();
		if (server.isStarted()) {
			log.info("{} server started: {}:{}", scheme, host, port);
		} else {
			log.error("{} failed to start: {}:{} Address in use ?", scheme, host, port);
		}
	}
	
	/**
	 * Connection limits and thread count come from the config; forwarded-for handling and the
	 * 128000 request buffer size are fixed here, matching addHttpsServer.
	 */
	private JettyServer addHttpServer(String systemHost, int systemPortHttp) {
		JettyServer jettyServer = new JettyServer(component, Protocol.HTTP, systemHost, systemPortHttp);
		Series<Parameter> params = jettyServer.getContext().getParameters();
		params.add("maxTotalConnections", Integer.toString(config.getInt("httpMaxTotalConnections")));
		params.add("defaultThreads", Integer.toString(config.getInt("httpDefaultThreads")));
		params.add("useForwardedForHeader", "true");
		params.add("requestBufferSize", "128000");
		
		component.getServers().add(jettyServer);
		return jettyServer;
	}
	
	@Override
	public String getName() {
		return AppInfo.getDisplayName();
	}
	
	private JettyServer addHttpsServer(String systemHost, int systemPortHttps, String httpsKeystore, String httpsKeystoreFile, String httpsKeystorePassword) {
		JettyServer jettyServer = new JettyServer(component, Protocol.HTTPS, systemHost, systemPortHttps);
		Series<Parameter> params = jettyServer.getContext().getParameters();
		// keystore for https communication 
		params.add("keystorePath", filePathProvider.getPath("keys/" + httpsKeystore + "/" + httpsKeystoreFile));
		params.add("keystorePassword", ValueUtil.trimToEmpty(httpsKeystorePassword));
		params.add("keystoreType", "PKCS12");
		params.add("useForwardedForHeader", "true");
		params.add("requestBufferSize", "128000");
		
		// Series keeps repeated names, so both protocol entries are passed to the server rather
		// than the second replacing the first.
		params.add("disabledProtocols", "TLSv1");
		params.add("disabledProtocols", "TLSv1.1");
		
		String[] disableCiphers = new String[] {"TLS_RSA_WITH_AES_128_CBC_SHA", 
		"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",         
		"TLS_RSA_WITH_AES_128_CBC_SHA256",         
		"TLS_RSA_WITH_AES_128_GCM_SHA256",         
		"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",      
		"TLS_RSA_WITH_AES_256_CBC_SHA",
		"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",         
		"TLS_RSA_WITH_AES_256_CBC_SHA256",         
		"TLS_RSA_WITH_AES_256_GCM_SHA384",         
		"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",      
		"TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",      
		"TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",      
		"TLS_DHE_RSA_WITH_AES_256_CBC_SHA",      
		"TLS_DHE_DSS_WITH_AES_256_CBC_SHA",      
		"TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",      
		"TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",      
		"TLS_DHE_RSA_WITH_AES_128_CBC_SHA",      
		"TLS_DHE_DSS_WITH_AES_128_CBC_SHA",      
		"TLS_DHE_DSS_WITH_AES_256_GCM_SHA384",      
		"TLS_DHE_DSS_WITH_AES_128_GCM_SHA256" ,
		}; 
		// Each suite becomes its own disabledCipherSuites parameter, the same way as the repeated
		// disabledProtocols entries.
		for (String cipher : disableCiphers) {
			params.add("disabledCipherSuites", cipher);
		}
		
		component.getServers().add(jettyServer);
		return jettyServer;
	}

	public String getDescription() {
		return AppInfo.getDisplayName();
	}

	@Override
	public String getVersion() {
		return AppInfo.getVersion();
	}

	public Calendar getMaintenanceDate() {
		return LicenseUtil.getMaintenanceDate();
	}
	
	public void licensesUpdated() {
		// empty
	}
	
	@PreDestroy
	public void stop() {
		// getAndSet claims the stop atomically, so exactly one caller reaches doStop. A caller
		// that finds STOPPED puts the state back, and one that finds STOPPING returns, leaving the
		// first caller to finish.
		State currState = state.getAndSet(State.STOPPING);
		if (currState == State.STOPPING || currState == State.STOPPED) {
			// Already Stopping or Stopped
			if (currState == State.STOPPED) {
				state.compareAndSet(State.STOPPING, State.STOPPED);
			}
			return;
		}
		doStop();
	}

	private void doStop() {
		log.debug("stopping...");
		try {
			if (component != null) {
				log.debug("stopping web server");
				stopWebServer();
				// The pause after stopping gives the ports time to be released.
				waitALittleWhile();
			}
		} catch (Exception e) {
			log.error("Failed to stop restlet engine: ", e);
		}
		// State becomes STOPPED even when stopping the web server threw, since the exception is
		// only logged.
		state.set(State.STOPPED);
	}
	
	private void waitALittleWhile() {
		try {
			// Sleeps 500 ms; an interrupt ends the sleep early and re-sets the thread's interrupt
			// flag so callers can still see it.
			Thread.sleep(500);

		} catch (InterruptedException e1) {
			Thread.currentThread().interrupt();
		}
	}
	
	@Override
	public void restart()
	{
	    log.debug("restart requested");
		// A full restart is accepted only from RUNNING or STOPPED, and switching to RESTARTING
		// first makes any concurrent request fall through to handleInvalidRestart.
		if (state.compareAndSet(State.RUNNING, State.RESTARTING)
		 || state.compareAndSet(State.STOPPED, State.RESTARTING))
		{
			RestartTask.schedule();
		} else {
			handleInvalidRestart();
		}
	}
	
	@Override
	public void softRestart() {
        log.debug("soft restart requested");
		// A soft restart from RUNNING cycles only the Spring lifecycle and config, keeping the web
		// component and its ports running. State passes through STOPPING and STARTING and returns
		// to RUNNING with a new context ID.
		if (state.compareAndSet(State.RUNNING, State.RESTARTING)){
			LifecycleProcessor lifecycleProcessor = spring.getBean(LifecycleProcessor.class);
			if (lifecycleProcessor.isRunning()) {
				state.set(State.STOPPING);
				lifecycleProcessor.stop();
			}
		
			state.set(State.STARTING);
			lifecycleProcessor.start();

			if (configService.validateConfig()) {
				// config valid
				configService.updateConfig();
				initContextID();
				state.set(State.RUNNING);
			} else {
			    log.warn("config validation failed initiate full restart to recover");
			    state.set(State.RESTARTING);
				// Invalid config after the Spring restart escalates to a full restart, with the
				// state put back to RESTARTING.
				RestartTask.schedule();
			}
		}
		else if (state.compareAndSet(State.STOPPED, State.RESTARTING)) {
			// From STOPPED there is no running context to refresh, so a full restart is scheduled
			// instead.
			RestartTask.schedule();
		}
		else
		{
			handleInvalidRestart();
		}
	}
	
	private void handleInvalidRestart() {
		// The state is read again after the failed compareAndSet, so a state that has changed
		// meanwhile to RUNNING or STOPPED logs nothing.
		State currentState = state.get();

		if (currentState == State.RESTARTING) {
			log.warn("restart already requested");
		} else if ((currentState == State.STOPPING) || (currentState == State.STARTING)) {
			log.warn("cannot restart while stopping or starting");
		}
	}
	
	@Override
	public boolean isNotRunning() {
		// RESTARTING, STARTING and STOPPING all count as not running.
		return state.get() != State.RUNNING;
	}
	
	@Override
	public void setRestartReason(Exception restartReason) {
		this.restartReason = restartReason;
	}
	
    @Override
    public Exception getRestartReason() {
        return restartReason;
    }
    
    @Override
    public boolean isMarkedForRestart() {
    	return restartFlag;
    }
    
    @Override
    public String getInstID() {
    	return instID;
    }
    
    @Override
    public String getContextID() {
    	return contextID;
    }

}
