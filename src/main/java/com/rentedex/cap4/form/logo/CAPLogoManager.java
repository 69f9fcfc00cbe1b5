package com.rentedex.cap4.form.logo;

import com.rentedex.cap4.form.po.CAPLogo;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;
import java.util.Map;

/**
 * fileUrl here is a Long id, not a path string; findByFileUrl passes it straight to the DAO
 * lookup.
 */
public interface CAPLogoManager {
    /**
     * 查询所有Logo信息
     * @return
     */
    List<Map<String,Object>> getAllLogos() throws BusinessException;


    /**
     * 更新Logo信息
     * @param CAPLogo
     * @return
     * @throws BusinessException
     */
    boolean updateLogo(CAPLogo CAPLogo) throws BusinessException;

    //查单条
    /**
     * 根据fileUrl查询
     * @param FileUrl
     * @return
     */
    public CAPLogo findByFileUrl(Long FileUrl) throws BusinessException;
}
