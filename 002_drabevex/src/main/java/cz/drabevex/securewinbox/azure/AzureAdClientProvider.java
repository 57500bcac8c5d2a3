/*
 * Builds Microsoft Graph clients that sign in as the application with a client secret, for use by
 * a connection pool. provide() chains signIn, a token auth provider and graphClient to make a new
 * client on each call. reauthenticate checks a pooled client with a one-user request and swaps in
 * a fresh client from provide() when that request fails. close() posts a revoke-sign-in-sessions
 * request. The static signIn and graphClient are also used by the connector, so both credential
 * kinds reach the same authority host and Graph root.
 */
package cz.drabevex.securewinbox.azure;

import com.azure.core.util.Configuration;
import com.azure.identity.AadCredentialBuilderBase;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.UserCollectionPage;

import cz.drabevex.securewinbox.pool.ConnectionException;
import cz.drabevex.securewinbox.pool.ConnectionProvider;

import java.net.URI;

public class AzureAdClientProvider implements ConnectionProvider<GraphServiceClient<okhttp3.Request>>
{
    /**
     * The three credential parts are kept so that every call to provide can build a new credential
     * from them.
     */
    protected final String tenantId;
    
    protected final String clientId;
    
    protected final String clientSecret;

    public AzureAdClientProvider(String tenantId, String clientId, String clientSecret) {
        this.tenantId = tenantId;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }
    
    @Override
    public GraphServiceClient<okhttp3.Request> provide() throws ConnectionException {
        // signIn runs before build() so that the credential is built with the discovery setting it
        // chooses.
        final ClientSecretCredential clientSecretCredential = signIn(new ClientSecretCredentialBuilder()
                .clientId(this.clientId)
                .clientSecret(this.clientSecret)
                .tenantId(this.tenantId))
                .build();
        
        final TokenCredentialAuthProvider tokenCredentialAuthProvider =
                new TokenCredentialAuthProvider(clientSecretCredential);
        
        return graphClient(tokenCredentialAuthProvider);
    }

    /**
     * A Graph client at the address of the system property securewinbox.graphUrl, by default
     * Microsoft's; the provider's token goes to that host only.
     */
    static GraphServiceClient<okhttp3.Request> graphClient(TokenCredentialAuthProvider tokenCredentialAuthProvider) {
        final String serviceRoot = System.getProperty("securewinbox.graphUrl", "https://graph.microsoft.com/v1.0");
        // Only the host of the root URL is kept and the path is dropped, so the default root gives
        // Microsoft's Graph host.
        tokenCredentialAuthProvider.setCustomHosts(new String[] { URI.create(serviceRoot).getHost() });
        final GraphServiceClient<okhttp3.Request> client =
                GraphServiceClient
                        .builder()
                        .authenticationProvider(tokenCredentialAuthProvider)
                        .buildClient();
        // The service root is set after the client is built so that requests go to the configured
        // root.
        client.setServiceRoot(serviceRoot);
        return client;
    }

    /**
     * The sign-in goes to the authority host of azure-identity's setting AZURE_AUTHORITY_HOST
     * (system property or environment), by default Microsoft's; a host that setting names is
     * taken as it is, without Microsoft's instance discovery.
     */
    static <T extends AadCredentialBuilderBase<T>> T signIn(T builder) {
        // A null setting leaves the builder unchanged. Any other value turns discovery off, even
        // one that names Microsoft's own host.
        return Configuration.getGlobalConfiguration().get(Configuration.PROPERTY_AZURE_AUTHORITY_HOST) == null
                ? builder : builder.disableInstanceDiscovery();
    }

    @Override
    public boolean isAlive(GraphServiceClient<okhttp3.Request> client) {
        return true;
    }

    @Override
    public GraphServiceClient<okhttp3.Request> reauthenticate(GraphServiceClient<okhttp3.Request> client) throws ConnectionException {
        try {
            // top(1) keeps the probe to a single user. Only whether the request succeeds matters,
            // not what it returns.
            final UserCollectionPage userCollectionPage = client
                    .users()
                    .buildRequest()
                    .top(1)
                    .get();
            
            return client;
        } catch (ClientException e) {
            // On a failed probe, the pool gets a new client from provide in place of the old one.
            return provide();
        }
    }

    @Override
    public void close(GraphServiceClient<okhttp3.Request> client) {
        // Closing sends a request through Graph's me path; nothing is released locally.
        client.me().revokeSignInSessions().buildRequest().post();
    }
}
