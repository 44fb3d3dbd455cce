/*
 * Public fields shared by the initialization and renewal holders below.
 */
package com.fennevio.ia.service.transaction;

public class ContainerConfiguration {
  public String pushId;
  public String containerFriendlyName;
  public String deviceFriendlyName;
}
