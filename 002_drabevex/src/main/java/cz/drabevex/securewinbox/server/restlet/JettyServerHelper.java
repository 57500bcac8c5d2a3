package cz.drabevex.securewinbox.server.restlet;

import cz.drabevex.securewinbox.server.JettyServer;
import cz.drabevex.securewinbox.server.ws.SecureAnyBoxWebSocketHandler;

import java.net.BindException;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.logging.Level;

import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.server.AbstractConnectionFactory;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.LowResourceMonitor;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.Scheduler;
import org.eclipse.jetty.util.thread.ThreadPool;
import org.restlet.data.Protocol;
import org.restlet.engine.adapter.HttpServerHelper;
import org.restlet.engine.ssl.SslUtils;
import org.restlet.ext.jetty.internal.RestletSslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jetty server helper with added support for securing WebSocket
 * resources. This is done by injecting our custom
 * {@link SecureAnyBoxWebSocketHandler} (see {@link #createServer()}) into Jetty
 * Handlers ahead of <code>JettyHandler</code> (normal HTTP handler of Restlet).
 *
 */
public class JettyServerHelper extends HttpServerHelper {
    private static final Logger log = LoggerFactory.getLogger(JettyServerHelper.class);

    /** The wrapped Jetty server. */
    private volatile Server wrappedServer;

    /**
     * Constructor.
     *
     * @param server
     *            The server to help.
     */
    public JettyServerHelper(org.restlet.Server server) {
        super(server);
        // Only the first protocol of the helped server is registered with this helper.
        this.getProtocols().add(server.getProtocols().get(0)); // NOPMD
    }

    /**
     * Constructor.
     *
     * @param protocol
     *            The main protocol.
     */
    public JettyServerHelper(Protocol protocol) { // NOPMD
        this.getProtocols().add(protocol);
    }

    /**
     * Creates and returns a new configuration object.
     *
     * @return A new configuration object.
     */
    private HttpConfiguration createConfiguration() {
        HttpConfiguration result = new HttpConfiguration();
        result.setHeaderCacheSize(getHttpHeaderCacheSize());
        result.setRequestHeaderSize(getHttpRequestHeaderSize());
        result.setResponseHeaderSize(getHttpResponseHeaderSize());
        result.setOutputBufferSize(getHttpOutputBufferSize());
        // The date and server-version headers are left out of responses.
        result.setSendDateHeader(false);
        result.setSendServerVersion(false);

        return result;
    }

    @SuppressWarnings("resource")
	protected ConnectionFactory[] createConnectionFactories(
            Protocol protocol,
            HttpConfiguration httpConfig) {
        // Every protocol other than plain HTTP is served through the SSL connection factories.
        return protocol.equals(Protocol.HTTP) ? createHTTPConnectionFactories(httpConfig)
                : createHTTPSConnectionFactories(httpConfig);
    }

    /**
     * Creates but not starting the HTTP connection factories for this server
     * helper.
     *
     * @return The connection factories to start.
     */
    @SuppressWarnings("resource")
	protected ConnectionFactory[] createHTTPConnectionFactories(
            HttpConfiguration httpConfig) {
        return new ConnectionFactory[] { new HttpConnectionFactory(httpConfig) };
    }

    /**
     * Creates but not starting the HTTPS connection factories for this server
     * helper.
     *
     * @return The connection factories to start.
     */
    protected ConnectionFactory[] createHTTPSConnectionFactories(
            HttpConfiguration httpConfig) {
        ConnectionFactory[] result = null;
        SslContextFactory sslContextFactory;

        try {
            sslContextFactory = new RestletSslContextFactory(
                    SslUtils.getSslContextFactory(this));
            // TLS renegotiation is refused on these connections.
            sslContextFactory.setRenegotiationAllowed(false);
            // The SSL factory is placed in front of the HTTP factory, so decrypted bytes are
            // passed on to HTTP parsing.
            result = AbstractConnectionFactory.getFactories(sslContextFactory,
                    createHTTPConnectionFactories(httpConfig));
        } catch (Exception e) {
            getLogger().log(Level.WARNING,
                    "Unable to create the Jetty SSL context factory", e);
            // Any failure is logged and then raised, so the real cause reaches the caller.
            throw new IllegalStateException(
                    "Unable to create the Jetty SSL context factory", e);
        }

        return result;
    }

    /**
     * Creates a new connector.
     *
     * @param protocol
     *            The connector protocol.
     * @param server
     *            The server instance.
     * @return The new connector instance or null.
     */
	@SuppressWarnings("resource")
	private Connector createConnector(Protocol protocol, Server server) {
        HttpConfiguration httpConfig = createConfiguration();
        ConnectionFactory[] connectionFactories = createConnectionFactories(
                protocol, httpConfig);

        // A value of -1 for acceptors or selectors leaves the count to Jetty.
        int acceptors = getConnectorAcceptors();
        int selectors = getConnectorSelectors();

        // A null executor, scheduler and buffer pool let the connector fall back to the server's
        // thread pool and Jetty's default scheduler and buffer pool.
        Executor executor = getConnectorExecutor();
        Scheduler scheduler = getConnectorScheduler();
        ByteBufferPool byteBufferPool = getConnectorByteBufferPool();

        ServerConnector result = new ServerConnector(server, executor, scheduler,
                byteBufferPool, acceptors, selectors, connectionFactories);

        String address = this.getHelped().getAddress();
        int port = this.getHelped().getPort();

        // Without an address the connector binds to all interfaces.
        if (address != null) {
            result.setHost(address);
        }

        result.setPort(port);
        result.setAcceptQueueSize(getConnectorAcceptQueueSize());
        result.setIdleTimeout(getConnectorIdleTimeout());
        result.setSoLingerTime(getConnectorSoLingerTime());
        result.setStopTimeout(getConnectorStopTimeout());
        // Address reuse lets a restart bind the port while old sockets are still in TIME_WAIT.
        result.setReuseAddress(true);
        result.setName(protocol.getSchemeName() + "://" + address + ":" + Integer.toString(port));

        return result;
    }

    /**
     * Creates a possibly-null LowResourceMonitor.
     *
     * @param server
     *            The server instance.
     * @return The created LowResourceMonitor or null if it should not be
     *         created.
     */
    private LowResourceMonitor createLowResourceMonitor(Server server) {
        LowResourceMonitor result = null;
        final int period = getLowResourceMonitorPeriod();

        // A period of 0 or less disables the monitor, and null is returned.
        if (period > 0) {
            result = new LowResourceMonitor(server);
            // The monitored connectors are taken from the server at this moment. Connectors added
            // later are not monitored.
            result.setMonitoredConnectors(Arrays.asList(server.getConnectors()));
            result.setPeriod(period);
            result.setMonitorThreads(getLowResourceMonitorThreads());

            result.setMaxMemory(getLowResourceMonitorMaxMemory());
            result.setMaxConnections(getLowResourceMonitorMaxConnections());

            result.setLowResourcesIdleTimeout(getLowResourceMonitorIdleTimeout());
            result.setStopTimeout(getLowResourceMonitorStopTimeout());

            // Adding the monitor as a bean ties its start and stop to the server's lifecycle.
            server.addBean(result);
        }

        return result;
    }

    /**
     * Creates the wrapped server.
     *
     * @return The wrapped server.
     */
    @SuppressWarnings("resource")
	private Server createServer() {
        ThreadPool threadPool = createThreadPool();
        Server result = null;
        // A failure while constructing the server is logged here and then rethrown unchanged.
        try {
        	result = new Server(threadPool);
        } catch (Throwable e) {
        	log.error("Err", e);
        	throw e;
        }

        org.restlet.Server owner = this.getHelped();
        // HandlerList calls the handlers in order until one marks the request handled. The
        // WebSocket handler must therefore come before the gzip/Restlet handler.
        HandlerList handlers = new HandlerList();

        // Optionally add the WebSocket handler ahead of the HTTP handler.
        if ((owner instanceof JettyServer) && ((JettyServer)owner).isWebSocketEnabled()) {
        	handlers.addHandler(new SecureAnyBoxWebSocketHandler());
        }
        // gzip compression of responses
        GzipHandler gzipHandler = new GzipHandler();
        // Only these MIME types and request methods are compressed. All other responses pass
        // through unchanged.
        gzipHandler.setIncludedMimeTypes("text/html", "text/plain", "text/xml", "text/css",
        		"application/javascript", "application/json", "text/javascript");
        gzipHandler.setIncludedMethods("PUT", "POST", "GET", "OPTIONS");
        // Restlet HTTP handling
        gzipHandler.setHandler(new JettyHandler(this, owner));
        handlers.addHandler(gzipHandler);

        result.setHandler(handlers);

        // Only the first protocol of the owner gets a connector, so the server always has exactly
        // one connector.
        Protocol protocol = owner.getProtocols().get(0);
        Connector connector = createConnector(protocol, result);
        result.addConnector(connector);

        // This call must follow addConnector, because the monitor captures the server's connectors
        // when it is created.
        createLowResourceMonitor(result);

        return result;
    }

    /**
     * Creates a thread pool.
     *
     * @return The thread pool.
     */
    private ThreadPool createThreadPool() {
        QueuedThreadPool result = new QueuedThreadPool();
        result.setMinThreads(getThreadPoolMinThreads());
        result.setMaxThreads(getThreadPoolMaxThreads());
        result.setThreadsPriority(getThreadPoolThreadsPriority());
        result.setIdleTimeout(getThreadPoolIdleTimeout());
        result.setStopTimeout(getThreadPoolStopTimeout());

        return result;
    }

    /**
     * Retrieves the number of acceptors threads. The default value is -1,
     * which leaves the number to be chosen by Jetty.
     *
     * @return The number of acceptors threads.
     */
    public int getConnectorAcceptors() {
        // Parameter values are parsed on every call. A non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(getHelpedParameters().getFirstValue(
                "connector.acceptors", "-1"));
    }

    /**
     * Returns the queue size of pending accepted connections that are not yet
     * accepted. The default value is 0.
     *
     * @return The size of the accept queue size size.
     */
    public int getConnectorAcceptQueueSize() {
        return Integer.parseInt(getHelpedParameters().getFirstValue(
                "connector.acceptQueueSize", "0"));
    }

    /**
     * Retrieves the Jetty byte buffer pool.
     */
    public ByteBufferPool getConnectorByteBufferPool() {
        return null;
    }

    /**
     * Retrieves the Jetty executor.
     */
    public Executor getConnectorExecutor() {
        return null;
    }

    /**
     * Gets the max idle time in milliseconds. If this connector times out on
     * a read or a write attempt it will be closed. Defaults to 30000
     * milliseconds.
     *
     * @return The max idle time in milliseconds.
     */
    public int getConnectorIdleTimeout() {
        return Integer.parseInt(getHelpedParameters().getFirstValue("connector.idleTimeout", "30000"));
    }

    /**
     * Retrieves the Jetty scheduler.
     */
    public Scheduler getConnectorScheduler() {
        return null;
    }

    /**
     * Retrieves the number of selector threads.
     *
     * @return The number of selector threads.
     */
    public int getConnectorSelectors() {
        return Integer.parseInt(getHelpedParameters().getFirstValue(
                "connector.selectors", "-1"));
    }

    /**
     * Returns the time to linger on close if unread data. This is disabled by
     * default(-1).
     *
     * @return The time to linger on close if unread data, -1 disables
     *         this feature.
     */
    public int getConnectorSoLingerTime() {
        return Integer.parseInt(getHelpedParameters().getFirstValue(
                "connector.soLingerTime", "-1"));
    }

    /**
     * Returns the timeout that the connector waits for graceful shutdown.
     * Defaults to 30000 milliseconds.
     *
     * @return The value of the stop time.
     */
    public int getConnectorStopTimeout() {
        return Integer.parseInt(getHelpedParameters().getFirstValue(
                "connector.stopTimeout", "30000"));
    }

    /**
     * Returns the size of the header cache. The default value is 512.
     *
     * @return The size of the header cache.
     */
    public int getHttpHeaderCacheSize() {
        return Integer.parseInt(getHelpedParameters().getFirstValue(
                "http.headerCacheSize", "512"));
    }

    /**
     * Returns size of output buffer used to aggregate HTTP response
     * output. The default value is 32768 bytes.
     *
     * @return The size of output buffer used to aggregate HTTP response
     *         output.
     */
    public int getHttpOutputBufferSize() {
        return Integer.parseInt(getHelpedParameters().getFirstValue(
                "http.outputBufferSize", "32768"));
    }

    /**
     * Returns the maximum size of a HTTP request header. The default value is
     * 8192 bytes.
     *
     * @return The maximum size of a HTTP request header.
     */
    public int getHttpRequestHeaderSize() {
        return Integer.parseInt(getHelpedParameters().getFirstValue(
                "http.requestHeaderSize", "8192"));
    }

    /**
     * Returns the maximum size of a HTTP response header. The default value is
     * 8192 bytes.
     *
     * @return The maximum size of a HTTP response header.
     */
    public int getHttpResponseHeaderSize() {
        return Integer.parseInt(getHelpedParameters().getFirstValue(
                "http.responseHeaderSize", "8192"));
    }

    /**
     * Returns the monitor idle timeout. It is applied only when the server is
     * low on resources. Defaults to 1000 milliseconds.
     *
     * @return The monitor idle timeout in milliseconds.
     */
    public int getLowResourceMonitorIdleTimeout() {
        return Integer.parseInt(getHelpedParameters().getFirstValue(
                "lowResource.idleTimeout", "1000"));
    }

    /**
     * Returns the maximum number of connections allowed for this server. When
     * this number of connections is present then a low resources condition is
     * raised. Defaults to 0.
     *
     * @return The maximum number of allowed connections.
     */
    public int getLowResourceMonitorMaxConnections() {
        return Integer.parseInt(getHelpedParameters().getFirstValue(
                "lowResource.maxConnections", "0"));
    }

    /**
     * Returns the maximum memory used before a low resource
     * condition is declared. Defaults to 0.
     *
     * @return The maximum memory used.
     */
    public long getLowResourceMonitorMaxMemory() {
        return Long.parseLong(getHelpedParameters().getFirstValue(
                "lowResource.maxMemory", "0"));
    }

    /**
     * Returns the monitor period in milliseconds. Default value is 1000 ms.
     *
     * @return The period in milliseconds.
     */
    public int getLowResourceMonitorPeriod() {
        return Integer.parseInt(getHelpedParameters().getFirstValue(
                "lowResource.period", "1000"));
    }

    /**
     * Returns the monitor stop timeout. Defaults to 30000 milliseconds.
     *
     * @return The monitor stop timeout in milliseconds.
     */
    public long getLowResourceMonitorStopTimeout() {
        return Long.parseLong(getHelpedParameters().getFirstValue(
                "lowResource.stopTimeout", "30000"));
    }

    /**
     * Returns whether the threads should be monitored.
     *
     * @return whether the threads should be monitored.
     */
    public boolean getLowResourceMonitorThreads() {
        // Any value other than "true", in any letter case, turns thread monitoring off.
        return Boolean
                .parseBoolean(getHelpedParameters().getFirstValue(
                        "lowResource.threads", "true"));
    }

    /**
     * Returns the SPDY push strategy to use.
     *
     * @return The SPDY push strategy to use.
     */
    public String getSpdyPushStrategy() {
        return getHelpedParameters().getFirstValue("spdy.pushStrategy");
    }

    /**
     * Returns the SPDY version to support.
     *
     * @return The SPDY version to support.
     */
    public int getSpdyVersion() {
        return Integer.parseInt(getHelpedParameters().getFirstValue(
                "spdy.version", "0"));
    }

    /**
     * Returns the thread pool idle timeout in milliseconds. Defaults to 60000
     * milliseconds.
     *
     * @return The value of the idle timeout.
     */
    public int getThreadPoolIdleTimeout() {
        return Integer.parseInt(getHelpedParameters().getFirstValue(
                "threadPool.idleTimeout", "60000"));
    }

    /**
     * Returns the maximum number of threads in the pool. Defaults to 200.
     *
     * @return The value of the max threads.
     */
    public int getThreadPoolMaxThreads() {
        return Integer.parseInt(getHelpedParameters().getFirstValue(
                "threadPool.maxThreads", "200"));
    }

    /**
     * Returns the minimum number of threads in the pool. Defaults to 8.
     *
     * @return The value of the minimum threads.
     */
    public int getThreadPoolMinThreads() {
        return Integer.parseInt(getHelpedParameters().getFirstValue(
                "threadPool.minThreads", "8"));
    }

    /**
     * Returns the timeout that the thread pool waits for pending jobs to
     * complete on stop. Defaults to 5000 milliseconds.
     *
     * @return The value of the stop time.
     */
    public long getThreadPoolStopTimeout() {
        return Long.parseLong(getHelpedParameters().getFirstValue(
                "threadPool.stopTimeout", "5000"));
    }

    /**
     * Returns the threads priority. Default value is
     * {@link Thread#NORM_PRIORITY}.
     *
     * @return The threads priority.
     */
    public int getThreadPoolThreadsPriority() {
        return Integer.parseInt(getHelpedParameters().getFirstValue(
                "threadPool.threadsPriority",
                String.valueOf(Thread.NORM_PRIORITY)));
    }

    /**
     * Returns the wrapped server.
     *
     * @return The wrapped server.
     */
    protected Server getWrappedServer() { // NOPMD - defined in this class only
        // The server is created on first use and then reused until it is replaced through the
        // setter.
        if (this.wrappedServer == null) {
            this.wrappedServer = createServer();
        }

        return this.wrappedServer;
    }

    /**
     * Sets the wrapped server.
     *
     * @param wrappedServer
     *            The wrapped server.
     */
    protected void setWrappedServer(Server wrappedServer) {
        this.wrappedServer = wrappedServer;
    }

    /**
     * This flag is static, so it is shared by all helpers in the JVM. Only the first start in the
     * process gets the long retry series.
     */
    private static boolean initialStart = true;

    @Override
    public synchronized void start() throws Exception {
        super.start();

        Server server = getWrappedServer();
        // Index 0 is the single connector that createServer adds.
        ServerConnector connector = (ServerConnector) server.getConnectors()[0];

        getLogger().info("Starting the Jetty " + getProtocols() + " server on port " + this.getHelped().getPort());
		// The count is the number of start attempts. Later starts try once. The first start tries
		// up to 30 times, 3 s apart, which waits at most 29 × 3 = 87 s.
		int retryCount = 1;
		int retryDelay = 3;
		if (initialStart) {
			initialStart = false;
			retryCount = 30;
		}

		do {
			try {
				server.start();
				if (server.isStarted()) {
					log.info(connector.getName() + " started");
				}
				// Setting the count to zero ends the loop after a successful start.
				retryCount = 0;
			} catch (Exception e) {
				log.error(connector.getName() + " failed to start", e);
				// The partly started server is stopped so the next attempt begins from a stopped
				// state.
				server.stop();
				retryCount--;
				if (retryCount > 0) {
					// Only failures caused by a BindException are retried. Any other failure is
					// rethrown at once.
					if (e.getCause() instanceof BindException) {
						// retry after 3s
						log.info("failed to bind to " + connector.getHost() + " will try to start again after "
								+ retryDelay + "s (" + retryCount + " retries remaining)");
						try {
							Thread.sleep(retryDelay * 1000);
						} catch (InterruptedException ignore) {
							// The interrupt flag is restored, and the loop still goes on to the
							// next attempt.
							Thread.currentThread().interrupt();
						}
					} else {
						throw e;
					}
				} else {
					// The failure of the last allowed attempt is passed to the caller.
					throw e;
				}
			}
		} while (retryCount > 0);

		// The port actually bound is recorded. It differs from the configured port when that port
		// is 0.
		setEphemeralPort(connector.getLocalPort());
    }

    @Override
    public synchronized void stop() throws Exception {
        log.info("Stopping the Jetty " + getProtocols() + " server on port " + this.getHelped().getPort());
        try {
			// A stop timeout of 0 makes the stop skip the graceful wait for running requests.
			getWrappedServer().setStopTimeout(0l);
	        getWrappedServer().stop();
		} catch (Throwable e) {
			log.error("Failed to stop Jetty" + getProtocols() + " server on port " + this.getHelped().getPort(), e);
		}
        log.info("Stopped the Jetty " + getProtocols() + " server on port " + this.getHelped().getPort());
        super.stop();
    }
}
