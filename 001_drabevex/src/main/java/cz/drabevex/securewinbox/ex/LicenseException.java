/*
 * Checked license error whose single text serves as both the plain and the localized message.
 */
package cz.drabevex.securewinbox.ex;

public class LicenseException extends AppException
{
    private static final long serialVersionUID = -1976574707483865312L;

    public LicenseException(String msg)
    {
        super(msg);
    }
}
