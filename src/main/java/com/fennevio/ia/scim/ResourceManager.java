package com.fennevio.ia.scim;

import com.fennevio.ia.scim.query.QueryRequest;
import com.fennevio.ia.scim.query.QueryResponse;
import com.fennevio.ia.scim.resources.Resource;

/**
 * Read, update and search operations on one kind of SCIM resource.
 */
public interface ResourceManager<T> {

	T get(String id) throws ClientException, NotFoundException, ScimException;

	Resource update(Resource resource) throws ClientException, NotFoundException, ScimException;

	QueryResponse<T> search(QueryRequest request) throws ClientException, ScimException;
}
