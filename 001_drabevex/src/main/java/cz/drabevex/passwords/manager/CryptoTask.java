package cz.drabevex.passwords.manager;

import cz.drabevex.passwords.core.BoxKey;
import cz.drabevex.passwords.core.ex.PasswordsException;

/**
 * <p>
 * A function that executes any task which requires to use {@link CryptoService}
 * as part of his work.
 * </p>
 *
 */
@FunctionalInterface
public interface CryptoTask {

    /**
     * <p>
     * Executes this task.
     * </p>
     * 
     * @param cryptoService
     *            the crypto service that will be used by the task
     * @param key
     *            the box key of the group this task is executed for
     * @throws PasswordsException
     *             if any error occurs
     */
    <S, U> void execute(CryptoService cryptoService, BoxKey<S, U> key) throws PasswordsException;
}
