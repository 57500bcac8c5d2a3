/*
 * Wraps any exception raised while starting the config service in Spring's
 * BeanInitializationException, with a fixed message and the original exception kept as the cause.
 */
package cz.drabevex.securewinbox.ex;

import org.springframework.beans.factory.BeanInitializationException;

public class AppConfigStartException extends BeanInitializationException
{
    private static final long serialVersionUID = -960972553669510211L;

    public AppConfigStartException(Exception e)
    {
        super("Failed start SecureWinBoxConfigService", e);
    }
}
