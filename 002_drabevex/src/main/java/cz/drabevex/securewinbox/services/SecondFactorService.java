package cz.drabevex.securewinbox.services;

import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.InvalidParamException;

/**
 * Manages time-based one-time codes used as a user's second factor.
 */
public interface SecondFactorService {

  /**
   * Clears the user's secret only after a valid code from the user's own authenticator.
   */
  void resetWithSecurityCode(User user, String securityCode) throws InvalidParamException;

  /**
   * Lets an authorised admin clear another user's secret without a code.
   */
  void resetWithAccessCode(User user, AccessCode<User> accessCode);

  /**
   * Performs the check of provided security code. If code is valid nothing happens, otherwise exception is thrown.
   *
   * @param securityCode the security code (provided by user)
   * @param secretKey secret key
   * @throws InvalidParamException when security code is not valid
   */
  void checkSecurityCode(String securityCode, String secretKey) throws InvalidParamException;

  /**
   * Performs the check of provided security code. If code is valid nothing happens, otherwise exception is thrown.
   *
   * @param securityCode the security code (provided by user)
   * @param user user data
   * @throws InvalidParamException when security code is not valid
   */
  void checkSecurityCode(String securityCode, User user) throws InvalidParamException;

  /**
   * Registers new second factor token in user record.
   *
   * @param user user record
   * @param secretKey the generated secret key
   * @throws InvalidParamException when a secret key is already configured
   */
  void registerSecretKey(User user, String secretKey) throws InvalidParamException;

  String generateSecretKeyUri(String secretKey, String account, String issuer);

  /**
   * Account and issuer are remembered per user id, to be offered later as defaults.
   */
  void saveAccountInfo(Integer id, String account, String issuer);

  String getLastIssuer(Integer id, String defaultValue);

  String getLastAccount(Integer id, String defaultValue);

}
