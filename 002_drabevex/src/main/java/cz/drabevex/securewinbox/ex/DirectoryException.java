package cz.drabevex.securewinbox.ex;

/**
 * A directory (LDAP or Azure AD) entry or response is not what the connector expects.
 */
public class DirectoryException extends AppException
{
    private static final long serialVersionUID = 2868140215593046241L;

    public DirectoryException(String msg)
    {
        super(msg);
    }
}
