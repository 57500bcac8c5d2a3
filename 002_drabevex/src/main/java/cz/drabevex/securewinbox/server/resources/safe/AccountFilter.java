package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.securewinbox.beans.AccountData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Map;

import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;

/**
 * Filters the account records ("records") of a JSON result before it is sent: with hideSecrets,
 * the secret attributes of each record (the password and the "sec-" attributes) are left out.
 */
public final class AccountFilter {

    private AccountFilter() {
    }

    public static Representation apply(Representation json, boolean hideSecrets) {
        if (hideSecrets && json instanceof JacksonRepresentation) {
            Object result;
            try {
                result = ((JacksonRepresentation<?>) json).getObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Object records = result instanceof Map ? ((Map<?, ?>) result).get("records") : null;
            if (records instanceof Collection) {
                for (Object record : (Collection<?>) records) {
                    if (record instanceof AccountData) {
                        ((AccountData) record).getAttributes().keySet().removeIf(AccountFilter::isSecret);
                    }
                }
            }
        }
        return json;
    }

    static boolean isSecret(String attribute) {
        return "password".equals(attribute) || attribute.startsWith("sec-");
    }
}
