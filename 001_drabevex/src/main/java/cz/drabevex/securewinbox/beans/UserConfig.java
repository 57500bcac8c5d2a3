/*
 * Mutable bag of per-user settings covering language, connection URIs, edition and access-code
 * policy. Values are stored by setters and returned unchanged by getters. No setter validates or
 * derives anything, so callers keep the values consistent with each other.
 */
package cz.drabevex.securewinbox.beans;

public class UserConfig {

  private String lang;

  private String stationPasswordTarget;

  /**
   * Read through isEnterpriseEdition, following the bean is-prefix for booleans.
   */
  private boolean enterpriseEdition;

  private String httpUri;

  private String httpsUri;

  /**
   * Until set, the access-code ints read as 0, the booleans as false and the strings as null.
   */
  private int accessCodeMinLen;

  /**
   * Setters accept any int, including negatives, and nothing here relates the character-class
   * minimums to accessCodeMinLen.
   */
  private int accessCodeMinLowercase;

  private int accessCodeMinUppercase;

  private int accessCodeMinDigits;

  /**
   * Held as a bare int, with no unit attached in this class.
   */
  private int accessCodeTimeout;

  /**
   * Read through isCanSaveAccessCode rather than a get-prefixed accessor.
   */
  private boolean canSaveAccessCode;

  public String getLang() {
    return lang;
  }

  public void setLang(String lang) {
    this.lang = lang;
  }

  public String getStationPasswordTarget() {
    return stationPasswordTarget;
  }

  public void setStationPasswordTarget(String stationPasswordTarget) {
    this.stationPasswordTarget = stationPasswordTarget;
  }

  public String getHttpUri() {
    return httpUri;
  }

  public void setHttpUri(String httpUri) {
    this.httpUri = httpUri;
  }

  public String getHttpsUri() {
    return httpsUri;
  }

  public void setHttpsUri(String httpsUri) {
    this.httpsUri = httpsUri;
  }

  public int getAccessCodeMinLen() {
    return accessCodeMinLen;
  }

  public void setAccessCodeMinLen(int accessCodeMinLen) {
    this.accessCodeMinLen = accessCodeMinLen;
  }

  public int getAccessCodeMinLowercase() {
    return accessCodeMinLowercase;
  }

  public void setAccessCodeMinLowercase(int accessCodeMinLowercase) {
    this.accessCodeMinLowercase = accessCodeMinLowercase;
  }

  public int getAccessCodeMinUppercase() {
    return accessCodeMinUppercase;
  }

  public void setAccessCodeMinUppercase(int accessCodeMinUppercase) {
    this.accessCodeMinUppercase = accessCodeMinUppercase;
  }

  public int getAccessCodeMinDigits() {
    return accessCodeMinDigits;
  }

  public void setAccessCodeMinDigits(int accessCodeMinDigits) {
    this.accessCodeMinDigits = accessCodeMinDigits;
  }

  public int getAccessCodeTimeout() {
    return accessCodeTimeout;
  }

  public void setAccessCodeTimeout(int accessCodeTimeout) {
    this.accessCodeTimeout = accessCodeTimeout;
  }

  public boolean isCanSaveAccessCode() {
    return canSaveAccessCode;
  }

  public void setCanSaveAccessCode(boolean canSaveAccessCode) {
    this.canSaveAccessCode = canSaveAccessCode;
  }

  public boolean isEnterpriseEdition() {
    return enterpriseEdition;
  }

  public void setEnterpriseEdition(boolean enterpriseEdition) {
    this.enterpriseEdition = enterpriseEdition;
  }

}
