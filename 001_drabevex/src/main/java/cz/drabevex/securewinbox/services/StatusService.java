/*
 * Declares a single diagnose operation taking a target string and Messages.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.app.Messages;

public interface StatusService {
  void diagnose(String target, Messages msg);
}
