/*
 * Wraps an AppException so it can travel as an AppRuntimeException.
 */
package cz.drabevex.securewinbox.ex;

public class AppNestedException extends AppRuntimeException {
    private static final long serialVersionUID = -960972553669510211L;

    public AppNestedException(AppException e) {
        super(e);
    }
}
