package cz.drabevex.securewinbox.ex;

/**
 * The domain's limit of users holding an access code would be exceeded.
 */
public class DomainInitializedUsersLimitException extends AppValidationException
{
    private static final long serialVersionUID = -5319260477453151367L;

    private static final String MESSAGE_LOC = "m:err.initializedUsersLimitReached";
    private static final String MESSAGE     = "initialized users limit reached";

    public DomainInitializedUsersLimitException()
    {
        super(MESSAGE_LOC, MESSAGE);
    }

    public DomainInitializedUsersLimitException(String msgLoc)
    {
        super(msgLoc, MESSAGE);
    }
}
