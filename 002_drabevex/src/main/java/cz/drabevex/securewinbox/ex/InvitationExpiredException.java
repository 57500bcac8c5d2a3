package cz.drabevex.securewinbox.ex;

/**
 * The invitation (or password reset) ticket is unknown or no longer valid.
 */
public class InvitationExpiredException extends AppValidationException
{
    private static final long serialVersionUID = -1147092265183922460L;

    private static final String MESSAGE_LOC = "m:errors.invitation.expired";
    private static final String MESSAGE     = "invitation expired";

    public InvitationExpiredException()
    {
        super(MESSAGE_LOC, MESSAGE);
    }
}
