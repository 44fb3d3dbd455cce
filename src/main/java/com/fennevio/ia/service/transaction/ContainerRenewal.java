/*
 * Renewal settings whose password array reset fills in place with spaces, skipping null.
 */
package com.fennevio.ia.service.transaction;

import java.util.Arrays;

public class ContainerRenewal extends ContainerConfiguration {
  public char[] password;

  public void reset() {
    if( password != null )
      Arrays.fill(password, ' ');
  }
}
