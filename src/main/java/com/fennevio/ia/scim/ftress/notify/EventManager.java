package com.fennevio.ia.scim.ftress.notify;

import com.fennevio.ia.scim.a.Meta;
import com.fennevio.ia.scim.a.ResourceBase;
import com.fennevio.ia.scim.a.Schema2;
import com.fennevio.ia.scim.ScimException;
import com.fennevio.ia.scim.ResourceNotFoundException;
import com.fennevio.ia.scim.ServiceException;
import com.fennevio.ia.scim.query.QueryRequest;

/**
 * Event operations do not extend ResourceManager. create returns nothing, so a caller must call
 * get to see the stored resource.
 */
public interface EventManager {
    void create(Schema2 schema) throws ScimException, ScimException, ServiceException;

    void delete(String id) throws ScimException, ResourceNotFoundException, ScimException, ServiceException;

    ResourceBase get(String id) throws ScimException, ResourceNotFoundException, ScimException, ServiceException;

    /**
     * search returns a single Meta, not a collection of resources.
     */
    Meta search(QueryRequest request) throws ScimException, ScimException, ServiceException;

    ResourceBase update(ResourceBase resource) throws ScimException, ResourceNotFoundException, ScimException, ServiceException;
}
