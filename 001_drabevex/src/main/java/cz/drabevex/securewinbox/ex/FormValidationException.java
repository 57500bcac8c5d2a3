/*
 * Has only an implicit constructor, so it carries fixed validation-failed texts and no subject.
 */
package cz.drabevex.securewinbox.ex;

public class FormValidationException extends AppValidationException
{
    private static final long serialVersionUID = -8763926618394863626L;
}
