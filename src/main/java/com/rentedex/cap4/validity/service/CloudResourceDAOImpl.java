/*
 * Persists CAPCloudResource entities through the static DBAgent helper: a lookup by id using an
 * HQL named parameter, plus save and update.
 */
package com.rentedex.cap4.validity.service;

import com.rentedex.cap4.validity.po.CAPCloudResource;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DBAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudResourceDAOImpl implements CloudResourceDAO {

	@Override
	public CAPCloudResource getById(Long resourceId)
			throws BusinessException {
		// The named parameter is spelled resrouceId both in the query and as the map key. The two
		// must stay identical for the id to bind.
		String hql = "from CAPCloudResource as c where c.id=:resrouceId";
		Map<String, Long> map = new HashMap<String, Long>();
		map.put("resrouceId", resourceId);
		List<CAPCloudResource> capCloudResources = DBAgent.find(hql, map);
		// A null or empty result gives null, and otherwise the first row is returned.
		if (capCloudResources != null && capCloudResources.isEmpty() == false) {
			return capCloudResources.get(0);
		}
		return null;
	}

	@Override
	public boolean addCAPCloudResource(CAPCloudResource capCloudResource)
			throws BusinessException {
		// The value is always true once DBAgent.save returns, so it tells the caller nothing more
		// than that no exception was thrown.
		DBAgent.save(capCloudResource);
		return true;
	}

	@Override
	public boolean upateCAPCloudResource(CAPCloudResource capCloudResource)
			throws BusinessException {
		DBAgent.update(capCloudResource);
		return true;
	}

}
