package cz.drabevex.securewinbox.beans;

/**
 * Additional attributes that an authentication certificate carries (as JSON in a private
 * extension).
 */
public class AdditionalAttributes {

    private boolean hwTokenPresent;

    /**
     * @return true when the user signed in with a hardware token
     */
    public boolean isHwTokenPresent() {
        return hwTokenPresent;
    }
}
