package com.rentedex.cap4.validity.service;

import com.rentedex.cap4.validity.po.CAPCloudResource;
import com.rentedex.ctp.common.exceptions.BusinessException;

/**
 * Persistence for CAPCloudResource records, which are looked up by their primary key id.
 */
public interface CloudResourceDAO {
	/**根据id查询云资源
	 * @param resourceId
	 * @throws BusinessException
	 */
	public CAPCloudResource getById(Long resourceId)throws BusinessException;
	/**添加云资源
	 * @param capCloudResource
	 * @throws BusinessException
	 */
	public boolean addCAPCloudResource(CAPCloudResource capCloudResource)throws BusinessException;
	/**更新云资源
	 * @param capCloudResource
	 * @throws BusinessException
	 */
	public boolean upateCAPCloudResource(CAPCloudResource capCloudResource)throws BusinessException;

}
