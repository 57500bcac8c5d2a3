package cz.drabevex.securewinbox.ex;

/**
 * The JVM lacks an algorithm (or key length) that unlimited-strength cryptography provides.
 */
public class MissingUnlimitedJCEPolicyException extends AppException
{
    private static final long serialVersionUID = -2394783207914531206L;

    private static final String MESSAGE =
            "Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files are not installed";

    public MissingUnlimitedJCEPolicyException()
    {
        super(MESSAGE);
    }
}
