package cz.drabevex.securewinbox.server.restlet;

import cz.drabevex.securewinbox.server.JettyServer;
import cz.drabevex.securewinbox.server.ws.SecureAnyBoxWebSocketHandler;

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
 * Builds and runs a single Jetty server with one connector for the first protocol of the helped
 * Restlet server.
 */
public class JettyServerHelper extends HttpServerHelper {
	
	private static final Logger log = LoggerFactory.getLogger(JettyServerHelper.class);

    /**
     * The wrapped Jetty server.
     */
    private volatile org.eclipse.jetty.server.Server wrappedServer;

    /**
     * Constructor.
     * 
     * @param server
     *            The server to help.
     */
    public JettyServerHelper(org.restlet.Server server) {
        super(server);
        // Only the first protocol is taken; createServer builds its connector from the same first
        // entry.
        getProtocols().add(server.getProtocols().get(0));
    }

    /**
     * Constructor.
     */
    public JettyServerHelper(Protocol protocol) {
        getProtocols().add(protocol);
    }

    /**
     * Creates the Jetty HTTP configuration from the helper parameters.
     */
    private HttpConfiguration createConfiguration() {
        final HttpConfiguration httpConfiguration = new HttpConfiguration();

        httpConfiguration.setHeaderCacheSize(getHttpHeaderCacheSize());
        httpConfiguration.setRequestHeaderSize(getHttpRequestHeaderSize());
        httpConfiguration.setResponseHeaderSize(getHttpResponseHeaderSize());
        httpConfiguration.setOutputBufferSize(getHttpOutputBufferSize());
        // Responses are sent without a Date header.
        httpConfiguration.setSendDateHeader(false);
        return httpConfiguration;
    }

    /**
     * Create the connector factories based on the given protocol.
     */
    protected ConnectionFactory[] createConnectionFactories(Protocol protocol, HttpConfiguration httpConfiguration) {
        // Any protocol other than HTTP is treated as HTTPS.
        if (protocol.equals(Protocol.HTTP)) {
            return createHTTPConnectionFactories(httpConfiguration);
        } else {
            return createHTTPSConnectionFactories(httpConfiguration);
        }
    }

    
    /**
     * Create the HTTP connector factories based on the given configuration.
     * 
     * @param httpConfiguration
     *            The Jetty HTTP configuration.
     * @return The connector factories.
     */
    protected ConnectionFactory[] createHTTPConnectionFactories(HttpConfiguration httpConfiguration) {
        return new ConnectionFactory[] { new HttpConnectionFactory(httpConfiguration) };
    }

    /**
     * Create the HTTPS connector factories based on the given configuration.
     * 
     * @param httpConfiguration
     *            The Jetty HTTP configuration.
     * @return The connector factories.
     */
    protected ConnectionFactory[] createHTTPSConnectionFactories(HttpConfiguration httpConfiguration) {
        ConnectionFactory[] result = null;

        try {
            final SslContextFactory sslContextFactory = new RestletSslContextFactory(
                    SslUtils.getSslContextFactory(this));
           
            // Wraps the plain HTTP factory in TLS. Any failure is logged and rethrown as an
            // unchecked exception carrying the cause.
            result = AbstractConnectionFactory.getFactories(sslContextFactory, createHTTPConnectionFactories(httpConfiguration));
        } catch (Exception e) {
            getLogger().log(Level.WARNING, "Unable to create the Jetty SSL context factory", e);
            throw new IllegalStateException("Unable to create the Jetty SSL context factory", e);
        }
        return result;
    }

    /**
     * Creates and configures a new Connector to match the given Restlet
     * protocol.
     * 
     * @param protocol
     *            The connector's protocol.
     * @param server
     *            The server to add the connector to.
     * @return The created connector.
     */
    private Connector createConnector(Protocol protocol, org.eclipse.jetty.server.Server server) {
        final HttpConfiguration httpConfiguration = createConfiguration();
        final ConnectionFactory[] connectionFactories = createConnectionFactories(protocol, httpConfiguration);
        final int acceptors = getConnectorAcceptors();
        final int selectors = getConnectorSelectors();
        final Executor executor = getConnectorExecutor();
        final Scheduler scheduler = getConnectorScheduler();
        final ByteBufferPool byteBufferPool = getConnectorByteBufferPool();
        // Negative acceptor and selector counts leave the choice to Jetty. A null executor,
        // scheduler or buffer pool leaves the connector to use its defaults.
        final ServerConnector result = new ServerConnector(server, executor, scheduler, byteBufferPool, acceptors,
                selectors, connectionFactories);
        
        final String host = getHelped().getAddress();
        final int port = getHelped().getPort();
        // With no address configured, no host is set on the connector.
        if (host != null) {
            result.setHost(host);
        }
        result.setPort(port);
        result.setAcceptQueueSize(getConnectorAcceptQueueSize());
        result.setIdleTimeout(getConnectorIdleTimeout());
        result.setSoLingerTime(getConnectorSoLingerTime());
        result.setStopTimeout(getConnectorStopTimeout());
        result.setReuseAddress(true);
        result.setName(protocol.getSchemeName() + "://" + host + ":" + Integer.toString(port));
        
        return result;
    }

    /**
     * Creates the low resource monitor based on Jetty-specific parameters.
     * 
     * @param server
     *            The server to add the low resource monitor to.
     * @return The created monitor or null.
     */
    private LowResourceMonitor createLowResourceMonitor(org.eclipse.jetty.server.Server server) {
        int monitorPeriod = getLowResourceMonitorPeriod();

        // A period of zero or less disables the monitor, and null is returned.
        if (monitorPeriod > 0) {
            final LowResourceMonitor result = new LowResourceMonitor(server);
            // Watches only the connectors present at this moment, so the connector must be added
            // before this runs.
            result.setMonitoredConnectors(Arrays.asList(server.getConnectors()));
            result.setPeriod(monitorPeriod);
            result.setMonitorThreads(getLowResourceMonitorThreads());
            result.setMaxMemory(getLowResourceMonitorMaxMemory());
            result.setMaxConnections(getLowResourceMonitorMaxConnections());
            result.setLowResourcesIdleTimeout(getLowResourceMonitorIdleTimeout());
            result.setStopTimeout(getLowResourceMonitorStopTimeout());
            server.addBean(result);
            return result;
        }
        return null;
    }

    /**
     * Create the instance of {@link org.eclipse.jetty.server.Server} that will
     * be started. It will:
     * <ul>
     * <li>Call {@link #createThreadPool()}</li>
     * <li>Register the web socket handler if enabled and the Restlet handler</li>
     * <li>Add the connector created by
     * {@link #createConnector(Protocol, org.eclipse.jetty.server.Server)}</li>
     * <li>Call
     * {@link #createLowResourceMonitor(org.eclipse.jetty.server.Server)}</li>
     * </ul>
     */
    private org.eclipse.jetty.server.Server createServer() {
        final ThreadPool threadPool = createThreadPool();
        final org.eclipse.jetty.server.Server result = new org.eclipse.jetty.server.Server(threadPool);
        final org.restlet.Server server = (org.restlet.Server) getHelped();
        HandlerList list = new HandlerList();
        // Order matters: JettyHandler marks every request as handled, so the web socket handler
        // must come first to see upgrade requests.
        if (server instanceof JettyServer && ((JettyServer) server).isWebSocketEnabled())
        	list.addHandler(new SecureAnyBoxWebSocketHandler());
        list.addHandler(new JettyHandler(this, server));
		result.setHandler(list );

        final Connector connector = createConnector(server.getProtocols().get(0), result);
        result.addConnector(connector);
        
        // Must come after addConnector; see createLowResourceMonitor.
        createLowResourceMonitor(result);
        return result;
    }

    /**
     * Create a {@link QueuedThreadPool} with the thread pool parameters of
     * this helper.
     * 
     * @return The {@link ThreadPool} for this instance.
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

    public int getConnectorAcceptors() {
        // All numeric getters throw NumberFormatException on a non-numeric parameter value.
        return Integer.parseInt(getHelpedParameters().getFirstValue("connector.acceptors", "-1"));
    }

    public int getConnectorAcceptQueueSize() {
        return Integer.parseInt(getHelpedParameters().getFirstValue("connector.acceptQueueSize",
                "0"));
    }

    public ByteBufferPool getConnectorByteBufferPool() {
    	return null;
    }

    public Executor getConnectorExecutor() {
    	return null;
    }

    public int getConnectorIdleTimeout() {
        return Integer.parseInt(getHelpedParameters().getFirstValue("connector.idleTimeout", "30000"));
    }

    public Scheduler getConnectorScheduler() {
    	return null;
    }

    public int getConnectorSelectors() {
        return Integer.parseInt(getHelpedParameters().getFirstValue("connector.selectors", "-1")); 
    }

    public int getConnectorSoLingerTime() {
        return Integer.parseInt(getHelpedParameters().getFirstValue("connector.soLingerTime", "-1"));
    }


    /**
     * Connector stop timeout in milliseconds. Default value is 30000.
     * 
     * @return The connector stop timeout in milliseconds.
     */
    public int getConnectorStopTimeout() {
        return Integer.parseInt(getHelpedParameters().getFirstValue("connector.stopTimeout", "30000"));
    }

    
    /**
     * Size of the HTTP header cache. Default value is 512.
     * 
     * @return The size of the HTTP header cache.
     */
    public int getHttpHeaderCacheSize() {
        return Integer.parseInt(getHelpedParameters().getFirstValue("http.headerCacheSize", "512"));
    }

    /**
     * Size of the HTTP output buffer in bytes. Default value is 32768.
     * 
     * @return The size of the HTTP output buffer in bytes.
     */
    public int getHttpOutputBufferSize() {
        return Integer.parseInt(getHelpedParameters().getFirstValue("http.outputBufferSize",
                "32768"));
    }

    public int getHttpRequestHeaderSize() {
        return Integer.parseInt(getHelpedParameters().getFirstValue("http.requestHeaderSize",
                "8192"));
    }

    /**
     * Maximum size of the response header in bytes. Default value is 8192.
     * 
     * @return The maximum size of the response header in bytes.
     */
    public int getHttpResponseHeaderSize() {
        return Integer.parseInt(getHelpedParameters().getFirstValue("http.responseHeaderSize",
                "8192"));
    }

    public int getLowResourceMonitorIdleTimeout() {
        return Integer.parseInt(getHelpedParameters().getFirstValue("lowResource.idleTimeout",
                "1000"));
    }

    public int getLowResourceMonitorMaxConnections() {
        return Integer.parseInt(getHelpedParameters().getFirstValue("lowResource.maxConnections",
                "0"));
    }

    public long getLowResourceMonitorMaxMemory() {
        return Long.parseLong(getHelpedParameters().getFirstValue("lowResource.maxMemory", "0"));
    }

    public int getLowResourceMonitorPeriod() {
        return Integer.parseInt(getHelpedParameters().getFirstValue("lowResource.period", "1000"));
    }

    public long getLowResourceMonitorStopTimeout() {
        return Long.parseLong(getHelpedParameters().getFirstValue("lowResource.stopTimeout", "30000"));
    }

    public boolean getLowResourceMonitorThreads() {
        // Any value other than "true", ignoring case, yields false.
        return Boolean.parseBoolean(getHelpedParameters().getFirstValue("lowResource.threads", "true"));
    }
    
    public String getSpdyPushStrategy() {
        return getHelpedParameters().getFirstValue("spdy.pushStrategy");
    }

    /**
     * Returns the SPDY version to use. The default value is 0.
     * 
     * @return The SPDY version to use.
     */
    public int getSpdyVersion() {
        return Integer.parseInt(getHelpedParameters().getFirstValue("spdy.version", "0"));
    }


    public int getThreadPoolIdleTimeout() {
        return Integer.parseInt(getHelpedParameters().getFirstValue("threadPool.idleTimeout", "60000"));
    }

    public int getThreadPoolMaxThreads() {
        return Integer.parseInt(getHelpedParameters().getFirstValue("threadPool.maxThreads", "200"));
    }

    public int getThreadPoolMinThreads() {
        return Integer.parseInt(getHelpedParameters().getFirstValue("threadPool.minThreads", "8"));
    }

    public long getThreadPoolStopTimeout() {
        return Long.parseLong(getHelpedParameters().getFirstValue("threadPool.stopTimeout", "5000"));
    }

    public int getThreadPoolThreadsPriority() {
        // The default is Thread.NORM_PRIORITY, which is 5.
        return Integer.parseInt(getHelpedParameters().getFirstValue("threadPool.threadsPriority", String.valueOf(Thread.NORM_PRIORITY)));
    }

    
    /**
     * Created lazily on first use; start and stop are synchronized around it.
     */
    protected org.eclipse.jetty.server.Server getWrappedServer() {
        if (this.wrappedServer == null) {
            this.wrappedServer = createServer();
        }

        return this.wrappedServer;
    }

    protected void setWrappedServer(org.eclipse.jetty.server.Server wrappedServer) {
        this.wrappedServer = wrappedServer;
    }

    @Override
    public synchronized void start() throws Exception {
        super.start();

        org.eclipse.jetty.server.Server server = getWrappedServer();
        // createServer adds exactly one connector, so index 0 is that connector.
        ServerConnector connector = (ServerConnector) server.getConnectors()[0];
        getLogger().info("Starting the Jetty " + getProtocols() + " server on port " + getHelped().getPort());
        try {
            server.start();
            if (server.isStarted()) {
            	log.info(connector.getName() + " started");
            }
        } catch (Exception e) {
            log.error(connector.getName() + " failed to start", e);
            // A partially started server is stopped before the exception is rethrown.
            server.stop();
            throw e;
        }
        // Reports the port actually bound, so a configured port of 0 resolves to the one the
        // system picked.
        setEphemeralPort(connector.getLocalPort());
    }

    @Override
    public synchronized void stop() throws Exception {
        log.info("Stopping the Jetty " + getProtocols() + " server on port " + getHelped().getPort());
        try {
        	// A zero stop timeout makes Jetty stop without waiting for a graceful shutdown.
        	getWrappedServer().setStopTimeout(0);
            getWrappedServer().stop();
        } catch (Throwable e) {
        	log.error("Failed to stop Jetty" + getProtocols() + " server on port " + getHelped().getPort(), e);
        }
        log.info("Stopped the Jetty " + getProtocols() + " server on port " + getHelped().getPort());
        super.stop();
    }
}
