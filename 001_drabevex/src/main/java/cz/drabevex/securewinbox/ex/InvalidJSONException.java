/*
 * Checked error for JSON that could not be processed, using one text for both messages and keeping
 * the cause.
 */
package cz.drabevex.securewinbox.ex;

public class InvalidJSONException extends AppException
{
    private static final long serialVersionUID = -4312141783537250222L;

    public InvalidJSONException(String msg, Exception e)
    {
        super(msg, e);
    }
}
