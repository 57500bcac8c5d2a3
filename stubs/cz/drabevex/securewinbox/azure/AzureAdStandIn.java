/*
 * Stand-in for Microsoft's sign-in (login.microsoftonline.com) and Microsoft Graph
 * (graph.microsoft.com), the outside servers that the Azure AD connector (AzureAdConnector,
 * AzureAdClientProvider) calls through azure-identity and the Graph client. One HTTPS server on
 * 127.0.0.1 serves the users and groups of a JSON data file:
 *
 *   GET  /common/userrealm/{upn}        the account type asked before a password sign-in
 *   POST /{tenantId}/oauth2/v2.0/token  grant_type client_credentials (client id and secret
 *                                       checked) or password (client id, user name and password
 *                                       checked, the account enabled): an opaque access token
 *   GET  /v1.0/users, /v1.0/groups      in pages of pageSize (or $top) with @odata.nextLink;
 *                                       $filter=endsWith(property,'text'), $select, $count=true
 *   GET  /v1.0/users/{id}, /v1.0/users/{id}/memberOf, /v1.0/groups/{id}
 *
 * Graph requests need "Authorization: Bearer" with a token it issued; a user's token reads only
 * that user. The certificate is self-signed, made at start for 127.0.0.1 and localhost, and
 * written to the trust store file given (PKCS12, password "changeit").
 *
 * Start: java -cp ... cz.drabevex.securewinbox.azure.AzureAdStandIn PORT DATA.json TRUSTSTORE.p12
 * and the program with -DAZURE_AUTHORITY_HOST=https://127.0.0.1:PORT
 * -Dsecurewinbox.graphUrl=https://127.0.0.1:PORT/v1.0 -Djavax.net.ssl.trustStore=TRUSTSTORE.p12
 * -Djavax.net.ssl.trustStorePassword=changeit
 *
 * Data file: {"tenantId": "...", "clientId": "...", "clientSecret": "...", "pageSize": 100,
 *   "users": [{"id": "...", "userPrincipalName": "alice@contoso.test", "password": "...",
 *              "accountEnabled": true, "memberOf": ["<group id>"], "displayName": "...",
 *              ... other Graph user properties (givenName, surname, mail, ...)}],
 *   "groups": [{"id": "...", "displayName": "...", ... other Graph group properties}]}
 */
package cz.drabevex.securewinbox.azure;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class AzureAdStandIn implements HttpHandler {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Graph's $filter also takes eq, startsWith, in and combined clauses; here only one endsWith
     * clause is accepted, and anything else gets 400. Graph also wants the ConsistencyLevel:
     * eventual header and $count=true for endsWith on users or groups, which is never asked for
     * here.
     */
    private static final Pattern ENDS_WITH = Pattern.compile("(?i)endsWith\\((\\w+),\\s*'((?:[^']|'')*)'\\)");
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    private final JsonNode data;
    /** Issued access tokens: "" for the application, else the signed-in user's id. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    public final int port;

    public static void main(String[] args) throws Exception {
        AzureAdStandIn standIn = new AzureAdStandIn(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("Azure AD stand-in: https://127.0.0.1:" + standIn.port + ", trust store " + args[2]);
    }

    public AzureAdStandIn(int port, File dataFile, File trustStore) throws Exception {
        data = JSON.readTree(dataFile);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 60_000), new Date(now + 365L * 86_400_000), name, keys.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
            new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost") }));
        X509Certificate cert = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("standin", keys.getPrivate(), password, new Certificate[] { cert });
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("azure-ad-standin", cert);
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trust.store(out, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this);
        server.start();
        this.port = server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String[] path = ex.getRequestURI().getRawPath().substring(1).split("/");
            for (int i = 0; i < path.length; i++) {
                path[i] = URLDecoder.decode(path[i], "UTF-8");
            }
            if (path.length == 3 && path[0].equalsIgnoreCase("common") && path[1].equalsIgnoreCase("userrealm")) {
                realm(ex, path[2]);
            } else if (path.length == 4 && path[1].equals("oauth2") && path[3].equals("token")
                    && ex.getRequestMethod().equals("POST")) {
                token(ex, path[0], params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (path[0].equals("v1.0") && path.length > 1 && ex.getRequestMethod().equals("GET")) {
                graph(ex, path, params(ex.getRequestURI().getRawQuery()));
            } else {
                send(ex, 404, graphError("Request_BadRequest", "Unknown request " + ex.getRequestURI()));
            }
        } catch (RuntimeException e) {
            send(ex, 400, graphError("Request_BadRequest", String.valueOf(e)));
        }
    }

    private void realm(HttpExchange ex, String upn) throws IOException {
        ObjectNode realm = JSON.createObjectNode().put("ver", "1.0");
        realm.put("account_type", findUser(upn) != null ? "Managed" : "Unknown");
        realm.put("domain_name", upn.substring(upn.indexOf('@') + 1));
        send(ex, 200, realm);
    }

    private void token(HttpExchange ex, String tenant, Map<String, String> form) throws IOException {
        // Microsoft's token endpoint also takes common, organizations or a verified domain name in
        // place of the tenant id; here only the exact tenantId of the data file passes.
        if (!tenant.equals(data.path("tenantId").asText())) {
            send(ex, 400, tokenError("invalid_request", "AADSTS90002: Tenant '" + tenant + "' not found."));
            return;
        }
        if (!equal(data.path("clientId").asText(), form.get("client_id"))) {
            send(ex, 400, tokenError("unauthorized_client", "AADSTS700016: Application '" + form.get("client_id")
                    + "' was not found in the directory."));
            return;
        }
        ObjectNode answer = JSON.createObjectNode().put("token_type", "Bearer").put("expires_in", 3600);
        String grant = String.valueOf(form.get("grant_type"));
        String subject;
        // Microsoft's v2.0 endpoint requires a scope, for Graph its .default scope, with client
        // credentials; here no scope is read for this grant.
        if (grant.equals("client_credentials")) {
            if (!equal(data.path("clientSecret").asText(), form.get("client_secret"))) {
                send(ex, 401, tokenError("invalid_client", "AADSTS7000215: Invalid client secret provided."));
                return;
            }
            subject = "";
        } else if (grant.equals("password")) {
            JsonNode user = findUser(String.valueOf(form.get("username")));
            if (user == null || !equal(user.path("password").asText(), form.get("password"))) {
                send(ex, 400, tokenError("invalid_grant",
                        "AADSTS50126: Error validating credentials due to invalid username or password."));
                return;
            }
            if (!user.path("accountEnabled").asBoolean()) {
                send(ex, 400, tokenError("invalid_grant", "AADSTS50057: The user account is disabled."));
                return;
            }
            subject = user.path("id").asText();
            answer.put("scope", form.get("scope"));
            answer.put("client_info", b64(JSON.createObjectNode().put("uid", subject).put("utid", tenant)));
            ObjectNode claims = JSON.createObjectNode().put("aud", form.get("client_id")).put("tid", tenant)
                    .put("iss", "https://127.0.0.1:" + port + "/" + tenant + "/v2.0").put("oid", subject)
                    .put("sub", subject).put("preferred_username", user.path("userPrincipalName").asText())
                    .put("name", user.path("displayName").asText()).put("iat", System.currentTimeMillis() / 1000)
                    .put("exp", System.currentTimeMillis() / 1000 + 3600);
            // Microsoft signs its ID tokens with published RS256 keys; this one is unsigned, with
            // alg none and an empty signature part.
            ObjectNode header = JSON.createObjectNode().put("alg", "none").put("typ", "JWT");
            answer.put("id_token", b64(header) + "." + b64(claims) + ".");
        } else {
            send(ex, 400, tokenError("unsupported_grant_type", "AADSTS70003: Unsupported grant type " + grant + "."));
            return;
        }
        // Microsoft issues access tokens that expire. These are 32 random bytes, base64url without
        // padding, carrying no claims. They stay in the map and are accepted until the server
        // stops, whatever expires_in says.
        byte[] token = new byte[32];
        random.nextBytes(token);
        String accessToken = B64.encodeToString(token);
        tokens.put(accessToken, subject);
        send(ex, 200, answer.put("access_token", accessToken));
    }

    private void graph(HttpExchange ex, String[] path, Map<String, String> query) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String subject = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        String kind = path[1];
        if (subject == null) {
            send(ex, 401, graphError("InvalidAuthenticationToken", "Access token is empty or invalid."));
        } else if (!kind.equals("users") && !kind.equals("groups") || path.length > 4
                || path.length == 4 && !(kind.equals("users") && path[3].equals("memberOf"))) {
            send(ex, 400, graphError("Request_BadRequest", "Unsupported request " + ex.getRequestURI()));
        } else if (!subject.isEmpty() && !(kind.equals("users") && path.length == 3 && path[2].equals(subject))) {
            send(ex, 403, graphError("Authorization_RequestDenied",
                    "Insufficient privileges to complete the operation."));
        } else if (path.length == 2) {
            collection(ex, "/v1.0/" + kind, list(kind), null, query);
        } else {
            JsonNode object = null;
            // Graph also accepts the userPrincipalName in place of the id in /users/{id}; here
            // only the id matches.
            for (JsonNode o : list(kind)) {
                if (o.path("id").asText().equals(path[2])) {
                    object = o;
                }
            }
            if (object == null) {
                send(ex, 404, graphError("Request_ResourceNotFound", "Resource '" + path[2] + "' does not exist."));
            } else if (path.length == 3) {
                send(ex, 200, view(object, query.get("$select"), null));
            } else {
                List<JsonNode> groups = new ArrayList<>();
                for (JsonNode group : list("groups")) {
                    for (JsonNode id : object.path("memberOf")) {
                        if (id.asText().equals(group.path("id").asText())) {
                            groups.add(group);
                        }
                    }
                }
                // Graph's memberOf can also list directory roles and administrative units; here
                // only the data file's groups named in the user's memberOf array appear.
                collection(ex, "/v1.0/users/" + path[2] + "/memberOf", groups, "#microsoft.graph.group", query);
            }
        }
    }

    /**
     * One page of the objects matching the query. The $skiptoken of the next page holds the offset
     * and the query it continues.
     */
    private void collection(HttpExchange ex, String path, List<JsonNode> objects, String type,
            Map<String, String> query) throws IOException {
        int offset = 0;
        if (query.containsKey("$skiptoken")) {
            String[] token = new String(Base64.getUrlDecoder().decode(query.get("$skiptoken")), StandardCharsets.UTF_8)
                    .split("&", 2);
            offset = Integer.parseInt(token[0]);
            query = params(token[1]);
        }
        List<JsonNode> matching = new ArrayList<>();
        String filter = query.get("$filter");
        Matcher m = ENDS_WITH.matcher(filter == null ? "" : filter);
        if (filter != null && !m.matches()) {
            send(ex, 400, graphError("Request_UnsupportedQuery",
                    "Unsupported or invalid query filter clause specified."));
            return;
        }
        for (JsonNode o : objects) {
            if (filter == null || o.path(m.group(1)).asText().toLowerCase()
                    .endsWith(m.group(2).replace("''", "'").toLowerCase())) {
                matching.add(o);
            }
        }
        // Graph caps $top (999 for users); here any number is taken as the page size.
        int size = query.containsKey("$top") ? Integer.parseInt(query.get("$top")) : data.path("pageSize").asInt(100);
        ObjectNode page = JSON.createObjectNode();
        if ("true".equals(query.get("$count"))) {
            page.put("@odata.count", matching.size());
        }
        ArrayNode value = page.putArray("value");
        for (int i = offset; i < Math.min(offset + size, matching.size()); i++) {
            value.add(view(matching.get(i), query.get("$select"), type));
        }
        if (offset + size < matching.size()) {
            StringBuilder rest = new StringBuilder().append(offset + size);
            for (Map.Entry<String, String> e : query.entrySet()) {
                rest.append('&').append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            page.put("@odata.nextLink", "https://" + ex.getRequestHeaders().getFirst("Host") + path + "?$skiptoken="
                    + B64.encodeToString(rest.toString().getBytes(StandardCharsets.UTF_8)));
        }
        send(ex, 200, page);
    }

    /** The object's Graph properties, only those of $select (and id) when it is given. */
    private static ObjectNode view(JsonNode object, String select, String type) {
        ObjectNode out = JSON.createObjectNode();
        if (type != null) {
            out.put("@odata.type", type);
        }
        // Without $select, Graph v1.0 returns only a default set of user properties; here every
        // property of the data file is returned except password and memberOf.
        List<String> selected = select == null ? null : Arrays.asList(select.split(","));
        object.fields().forEachRemaining(f -> {
            String name = f.getKey();
            if (!name.equals("password") && !name.equals("memberOf")
                    && (selected == null || selected.contains(name) || name.equals("id"))) {
                out.set(name, f.getValue());
            }
        });
        return out;
    }

    private List<JsonNode> list(String kind) {
        List<JsonNode> objects = new ArrayList<>();
        data.path(kind).forEach(objects::add);
        return objects;
    }

    private JsonNode findUser(String upn) {
        for (JsonNode user : list("users")) {
            if (user.path("userPrincipalName").asText().equalsIgnoreCase(upn)) {
                return user;
            }
        }
        return null;
    }

    /** A value set in the data file and given equal; an empty or missing one matches nothing. */
    private static boolean equal(String expected, String given) {
        return !expected.isEmpty() && expected.equals(given);
    }

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String b64(JsonNode node) throws IOException {
        return B64.encodeToString(JSON.writeValueAsBytes(node));
    }

    private static ObjectNode tokenError(String error, String description) {
        return JSON.createObjectNode().put("error", error).put("error_description", description);
    }

    private static ObjectNode graphError(String code, String message) {
        ObjectNode error = JSON.createObjectNode();
        error.putObject("error").put("code", code).put("message", message);
        return error;
    }

    private static void send(HttpExchange ex, int status, JsonNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
