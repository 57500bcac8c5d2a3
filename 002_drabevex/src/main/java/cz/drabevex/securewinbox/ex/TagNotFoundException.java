package cz.drabevex.securewinbox.ex;

/**
 * A tag named by a record does not exist.
 */
public class TagNotFoundException extends AppException
{
    private static final long serialVersionUID = 6607301582839152017L;

    public TagNotFoundException(String tagName)
    {
        super("Tag '" + tagName + "' not found");
    }
}
