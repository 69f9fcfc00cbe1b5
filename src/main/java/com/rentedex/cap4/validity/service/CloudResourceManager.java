/*
 * Declares cloud-side lookups: listing the apps offered by the cloud service as BizConfigBean
 * entries, and fetching a single cloud resource by its goods id.
 */
package com.rentedex.cap4.validity.service;

import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.validity.po.CAPCloudResource;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

public interface CloudResourceManager {
    /**
     * 从云端获取应用
     * @throws BusinessException
     */
    public List<BizConfigBean> getCloudApp() throws BusinessException;
    
    /**
     * 根据商品ID获取云联应用
     * @param goodsId
     */
    public CAPCloudResource getCloudResourceByGoodsId(String goodsId) throws BusinessException;

}
