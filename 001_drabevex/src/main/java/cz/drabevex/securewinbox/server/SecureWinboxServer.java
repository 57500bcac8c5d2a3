/*
 * Runs the application's embedded Restlet/Jetty web layer and tracks its lifecycle in an atomic
 * state field. start() may first revert config and restart the Spring lifecycle after a failed
 * run, then validates config and builds a fresh Restlet Component. The Component gets a startup
 * host, HTTP/HTTPS and registration hosts and a fallback host; once it is up, the startup host is
 * removed and the state becomes RUNNING. Any failure during start() calls stop() and rethrows.
 * restart() and softRestart() claim the RESTARTING state before scheduling a RestartTask or
 * reloading the Spring lifecycle in place.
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

public class SecureWinboxServer implements Application, ServerControlProvider {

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

	static enum State {
		STOPPED,
		STARTING,
		RESTARTING,
		STOPPING,
		RUNNING;
	}
	/**
	 * Starts STOPPED; stop, restart and softRestart use getAndSet or compareAndSet on it, so only
	 * one caller wins each transition.
	 */
	private final AtomicReference<State> state = new AtomicReference<>(State.STOPPED);
	/**
	 * Set from outside through setRestartReason; when non-null, start() reverts the config and
	 * restarts the Spring lifecycle before validating.
	 */
	private Exception restartReason;
	/**
	 * Captured at every start from configService.isRestartNeeded() before updateConfig runs, and
	 * exposed through isMarkedForRestart.
	 */
	private boolean restartFlag = false;

	private JettyServer httpServer;
	private JettyServer httpsServer;
	private JettyServer regHttpsServer;
	private String instID;
	private String contextID;

	@Autowired
	private SecureConfig secureConfig;

	public void start() throws Exception {
		state.set(State.STARTING);
		try {
			log.info("{} {} {} starting...", getName(), getVersion(), "2018-01-04 16:04:14");
			if (restartReason != null) {
				configService.revertConfig();
				LifecycleProcessor lifecycleProcessor = spring.getBean(LifecycleProcessor.class);
				if (lifecycleProcessor.isRunning()) {
					lifecycleProcessor.stop();
				}
				lifecycleProcessor.start();
			}
			restartFlag = configService.isRestartNeeded();
			if (configService.validateConfig()) {
				startServer();
				configService.updateConfig();
				initContextID();
				// The startup host was attached first, so it sits at index 0; dropping it only
				// after the config update leaves the real hosts to serve requests.
				removeStartupHost();
				state.set(State.RUNNING);
			} else {
				throw new ConfigInvalidException("invalid configuration.properties files -> see log for details");
			}
		} catch (Exception e) {
			// stop() sees STARTING, so doStop tears down any half-built component and sets STOPPED
			// before the exception propagates.
			stop();
			throw e;
		}
	}

	private void startServer() throws Exception {
		log.debug("Starting system provider...");
		loadInstID();
		secureConfig.initializeConfig();
		secureConfig.initializeWithDefaultPassword();
		startRestletServer();
	}

	/**
	 * Reads only the first line of inst.id. If the file is missing or empty, an 8-character key is
	 * generated and written back; a failed write still keeps the new ID in memory. Any other read
	 * error leaves instID unchanged, which is null on a first start.
	 */
	private void loadInstID() {
		Path instIDFile = Paths.get(filePathProvider.getPath("inst.id"));
		try (Stream<String> stream = Files.lines(instIDFile)) {
			instID = stream.findFirst().get();
		} catch (FileNotFoundException | NoSuchFileException | NoSuchElementException e) {
			log.warn("Cannot found Installation ID string from '{}'! ({}) => generating new ID", instIDFile.toAbsolutePath(), e.getMessage());
			instID = new RandomKeyGenerator().createKeyString(8);
			log.info("Installation ID: {}", instID);
			try {
				Files.write(instIDFile, Collections.singleton(instID));
			} catch(IOException writeFailure) {
				log.warn("Failed to write Installation ID string to '" + instIDFile.toAbsolutePath() + "'! " + writeFailure.getMessage());
			}
		} catch (IOException e) {
			log.warn("Failed to read Installation ID string from '{}'! ({})", instIDFile.toAbsolutePath(), e.getMessage());
		}
	}

	private void initContextID() {
		// Regenerated on every start and soft restart, so earlier context IDs stop matching.
		contextID = new RandomKeyGenerator().createKeyString(16);
		log.debug("Context ID: {}", contextID);
	}

	private void startRestletServer() throws Exception {
		// The pre-decrement gives 9 attempts (retries 9 down to 1). After a BindException with
		// retries 9..2, the component is stopped and the loop waits 500 ms; at retries 1 the
		// exception is rethrown. Success sets retries to 0, so the next --retries yields -1 and
		// ends the loop.
		int retries = 10;
		log.debug("Starting restlet server...");
		while (--retries > 0) {
			try {
				startRestletServerInterfaces();
				retries = 0;
			} catch (BindException e) {
				stopWebServer();
				if (retries > 1) {
					log.debug("stopping restlet component...");
					log.debug("waiting for previous server shutdown to complete...");
					waitALittleWhile();
				} else {
					throw e;
				}
			}
		}
	}

	private void stopWebServer() throws Exception {
		// Requires component to be non-null; doStop checks this, and after a BindException the
		// component is always set because it is created before component.start().
		component.stop();
		component.getServers().clear();
		// Nulling the field lets doStop skip an already torn-down server.
		component = null;
	}

	private void startRestletServerInterfaces() throws Exception {
		httpServer = null;
		httpsServer = null;
		regHttpsServer = null;
		component = new Component();
		component.getServers().clear();
		component.getContext().getParameters().add("reuseAddress", "true");
		component.getClients().add(Protocol.FILE).getContext().getParameters().add("timeToLive", "360000");
		component.getDefaultHost().detach(SecureWinboxRestletApplication.class);
		component.getHosts().clear();
		// The Engine registry is global, so it is cleared and refilled with JettyServerHelper for
		// HTTP and HTTPS on every attempt, keeping helpers from accumulating across retries.
		Engine.getInstance().getRegisteredServers().clear();
		Engine.getInstance().getRegisteredServers().add(new JettyServerHelper(Protocol.HTTP));
		Engine.getInstance().getRegisteredServers().add(new JettyServerHelper(Protocol.HTTPS));
		// The order matters: the startup host must land at index 0 for removeStartupHost, and the
		// fallback host is added after all application hosts.
		attachStartupHost();
		attachHttpServer();
		attachRegistrationServer();
		attachFallbackHost();
		component.start();
		logServerStatus();
	}

	private void attachFallbackHost() {
		VirtualHost vhost = new VirtualHost(component.getContext());
		component.getHosts().add(vhost);
		// An empty path attaches the app to every request path on this host.
		vhost.attach("", new FallbackApp());
	}

	private void attachStartupHost() {
		VirtualHost vhost = new VirtualHost(component.getContext());
		component.getHosts().add(vhost);
		vhost.attach("", new StartupApp());
	}

	private void removeStartupHost() throws Exception {
		// Assumes the startup host is still at index 0; updateHosts applies the removal to the
		// already running component.
		component.getHosts().remove(0);
		component.updateHosts();
	}

	private void attachRegistrationServer() {
		// The registration server starts only when altRegAddress is true, regHttpsPort is non-zero
		// and regHttpsKeystore is non-empty; otherwise it is skipped without a log message.
		if (config.getOptionalBoolean("altRegAddress", false)) {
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
					addVirtualHost("https", host, hostnames, httpsPort, appPath, app);
				}
			}
		}
	}

	private void addVirtualHost(String scheme, String host, List<String> hostnames, int port, String appPath, Restlet app) {
		VirtualHost vhost = new VirtualHost(component.getContext());
		vhost.setHostDomain(NetUtils.buildDomainHost(host, hostnames));
		vhost.setHostPort(Integer.toString(port));
		vhost.setHostScheme(scheme);
		component.getHosts().add(vhost);
		vhost.attach(appPath, app);
	}

	private void attachHttpServer() throws ConfigValueException {
		String appPath = ResourceUtil.resolveAppPath(config);
		SecureWinboxRestletApplication app = spring.getBean(SecureWinboxRestletApplication.class);
		String host = config.get("webAddress");
		// HTTPS is configured first because configureHttpsServer may rewrite the httpsKeystore
		// settings in config.
		configureHttpsServer(appPath, host, app);
		configureHttpServer(appPath, host, app);
	}

	private void configureHttpServer(String appPath, String host, Restlet app) {
		WebHTTPMode mode = config.getEnum("webHTTPMode", WebHTTPMode.class);
		boolean redirectToHttps = config.getOptionalBoolean("redirectToHttps", false);
		// The HTTP connector is opened even with mode DISABLED when redirectToHttps is true.
		if (mode != WebHTTPMode.DISABLED || redirectToHttps) {
			int port = config.getInt("webPort");
			httpServer = addHttpServer(host, port);
			httpServer.enabledWebSocket();
			List<String> hostnames = config.getValues("webHostnames");
			addVirtualHost("http", host, hostnames, port, appPath, app);
		}
	}

	private void configureHttpsServer(String appPath, String host, Restlet app) throws ConfigValueException {
		int httpsPort = config.getInt("httpsPort");
		String httpsKeystoreFile = config.get("httpsKeystore");
		String httpsKeystorePassword = config.get("httpsKeystorePassword");
		// Handles a password set with no keystore file. If keys/httpsKeystore/ssl.p12 exists, it
		// is adopted; otherwise the password is cleared and HTTPS stays disabled.
		// setModified(false) keeps these adjustments from marking the config as changed. Example:
		// password set, keystore empty, file present gives httpsKeystoreFile "ssl.p12" and HTTPS
		// starts.
		if (ValueUtil.isNotEmpty(httpsKeystorePassword) && ValueUtil.isEmpty(httpsKeystoreFile)) {
			if (new File(filePathProvider.getPath("keys/httpsKeystore/ssl.p12")).exists()) {
				httpsKeystoreFile = "ssl.p12";
				config.set("httpsKeystore", httpsKeystoreFile);
				config.setModified(false);
			} else {
				config.set("httpsKeystorePassword", (String) null);
				config.setModified(false);
			}
		}
		// HTTPS needs both a non-zero port and a non-empty keystore file name.
		if (httpsPort != 0) {
			if (ValueUtil.isNotEmpty(httpsKeystoreFile)) {
				httpsServer = addHttpsServer(host, httpsPort, "httpsKeystore", httpsKeystoreFile, httpsKeystorePassword);
				httpsServer.enabledWebSocket();
				List<String> hostnames = config.getValues("webHostnames");
				addVirtualHost("https", host, hostnames, httpsPort, appPath, app);
			} else {
				log.debug("httpsKeystoreFile not set -> HTTPS server disabled");
			}
		} else {
			log.debug("httpsPort not set -> HTTPS server disabled");
		}
	}

	private void logServerStatus() {
		if (httpServer != null) {
			logServerStatus(httpServer);
		}
		if (httpsServer != null) {
			logServerStatus(httpsServer);
		}
		if (regHttpsServer != null) {
			logServerStatus(regHttpsServer);
		}
	}

	private void logServerStatus(Server server) {
		// Uses the first protocol only, which is the single one each JettyServer here is built
		// with.
		String scheme = server.getProtocols().get(0).getSchemeName();
		String host = server.getAddress();
		int port = server.getPort();
		if (server.isStarted()) {
			log.info("{} server started: {}:{}", scheme, host, port);
		} else {
			log.error("{} failed to start: {}:{} Address in use ?", scheme, host, port);
		}
	}

	private JettyServer addHttpServer(String host, int port) {
		JettyServer jettyServer = new JettyServer(component, Protocol.HTTP, host, port);
		Series<Parameter> params = jettyServer.getContext().getParameters();
		// Connection and thread limits come from config, while requestBufferSize is fixed at
		// 64000.
		params.add("maxTotalConnections", Integer.toString(config.getInt("httpMaxTotalConnections")));
		params.add("defaultThreads", Integer.toString(config.getInt("httpDefaultThreads")));
		params.add("useForwardedForHeader", "true");
		params.add("requestBufferSize", "64000");
		component.getServers().add(jettyServer);
		return jettyServer;
	}

	@Override
	public String getName() {
		return AppInfo.getDisplayName();
	}

	private JettyServer addHttpsServer(String host, int httpsPort, String httpsKeystore, String httpsKeystoreFile, String httpsKeystorePassword) {
		JettyServer jettyServer = new JettyServer(component, Protocol.HTTPS, host, httpsPort);
		Series<Parameter> params = jettyServer.getContext().getParameters();
		params.add("keystorePath", filePathProvider.getPath("keys/" + httpsKeystore + "/" + httpsKeystoreFile));
		// A null password is passed as an empty string.
		params.add("keystorePassword", ValueUtil.trimToEmpty(httpsKeystorePassword));
		params.add("keystoreType", "PKCS12");
		params.add("requestBufferSize", "64000");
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
	}

	@PreDestroy
	public void stop() {
		// getAndSet marks STOPPING at once. Only a caller that found STARTING, RESTARTING or
		// RUNNING performs the teardown. A caller that found STOPPING leaves the stop already in
		// progress alone.
		State currState = state.getAndSet(State.STOPPING);
		if (currState != State.STOPPING && currState != State.STOPPED) {
			doStop();
		} else if (currState == State.STOPPED) {
			// A stop on an already stopped server restores STOPPED instead of leaving it stuck in
			// STOPPING.
			state.compareAndSet(State.STOPPING, State.STOPPED);
		}
	}

	private void doStop() {
		log.debug("stopping...");
		try {
			if (component != null) {
				log.debug("stopping web server");
				stopWebServer();
				waitALittleWhile();
			}
		} catch (Exception e) {
			log.error("Failed to stop restlet engine: ", e);
		}
		// Reached even if teardown threw, so the state never stays STOPPING.
		state.set(State.STOPPED);
	}

	private void waitALittleWhile() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void restart() {
		log.debug("restart requested");
		// A full restart is accepted only from RUNNING or STOPPED; any other state just logs.
		if (!state.compareAndSet(State.RUNNING, State.RESTARTING) && !state.compareAndSet(State.STOPPED, State.RESTARTING)) {
			handleInvalidRestart();
		} else {
			RestartTask.schedule();
		}
	}

	@Override
	public void softRestart() {
		log.debug("soft restart requested");
		// From RUNNING, only the Spring lifecycle is restarted and the web server keeps running; a
		// validation failure falls back to a full restart. From STOPPED, it goes straight to a
		// full restart.
		if (state.compareAndSet(State.RUNNING, State.RESTARTING)) {
			LifecycleProcessor lifecycleProcessor = spring.getBean(LifecycleProcessor.class);
			if (lifecycleProcessor.isRunning()) {
				state.set(State.STOPPING);
				lifecycleProcessor.stop();
			}
			state.set(State.STARTING);
			lifecycleProcessor.start();
			if (configService.validateConfig()) {
				configService.updateConfig();
				initContextID();
				state.set(State.RUNNING);
			} else {
				log.warn("config validation failed initiate full restart to recover");
				state.set(State.RESTARTING);
				RestartTask.schedule();
			}
		} else if (state.compareAndSet(State.STOPPED, State.RESTARTING)) {
			RestartTask.schedule();
		} else {
			handleInvalidRestart();
		}
	}

	private void handleInvalidRestart() {
		State currentState = state.get();
		if (currentState == State.RESTARTING) {
			log.warn("restart already requested");
		} else if (currentState == State.STOPPING || currentState == State.STARTING) {
			log.warn("cannot restart while stopping or starting");
		}
	}

	@Override
	public boolean isNotRunning() {
		// Transitional states such as STARTING or RESTARTING also count as not running.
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
