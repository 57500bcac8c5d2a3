/*
 * AppException subtype that only passes its message to the superclass.
 */
package cz.drabevex.securewinbox.ex;

public class MissingTemplateException extends AppException {
    private static final long serialVersionUID = 1570086851097144869L;

    public MissingTemplateException(String message) {
        super(message);
    }
}
