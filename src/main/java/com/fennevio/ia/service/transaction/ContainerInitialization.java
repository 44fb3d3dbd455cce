/*
 * Holds container creation inputs, with the three secret values as char arrays that reset can
 * blank.
 */
package com.fennevio.ia.service.transaction;

import java.util.Arrays;

public class ContainerInitialization extends ContainerConfiguration {
  public char[] activationCode;
  public char[] inviteCode;
  public char[] initialPassword;
  public String userId;
  public String serverUrl;

  /**
   * Fills each non-null array in place with spaces and skips null ones; userId and serverUrl stay
   * unchanged.
   */
  public void reset() {
    if (activationCode != null) {
      Arrays.fill(activationCode, ' ');
    }
    if (inviteCode != null) {
      Arrays.fill(inviteCode, ' ');
    }
    if (initialPassword != null) {
      Arrays.fill(initialPassword, ' ');
    }
  }
}
