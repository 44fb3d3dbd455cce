package com.fennevio.ia.scim.resources;

/**
 * Body of the enterprise user extension.
 */
public class EnterpriseUserExtension {
}
