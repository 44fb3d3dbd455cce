/*
 * Declares the event operations: create takes a Schema2, get and update work on ResourceBase,
 * search turns a QueryRequest into a Meta, and delete, get and update also declare
 * NotFoundException.
 */
package com.fennevio.ia.scim.ftress.notify;

import com.fennevio.ia.scim.a.Meta;
import com.fennevio.ia.scim.a.ResourceBase;
import com.fennevio.ia.scim.a.Schema2;
import com.fennevio.ia.scim.ScimException;
import com.fennevio.ia.scim.NotFoundException;
import com.fennevio.ia.scim.query.QueryRequest;

public interface EventManager {
    void create(Schema2 schema) throws ScimException, ScimException;

    void delete(String id) throws ScimException, NotFoundException, ScimException;

    ResourceBase get(String id) throws ScimException, NotFoundException, ScimException;

    Meta search(QueryRequest request) throws ScimException, ScimException;

    ResourceBase update(ResourceBase resource) throws ScimException, NotFoundException, ScimException;
}
