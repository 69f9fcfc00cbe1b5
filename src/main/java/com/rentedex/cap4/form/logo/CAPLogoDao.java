package com.rentedex.cap4.form.logo;

import com.rentedex.cap4.form.po.CAPLogo;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

/**
 * 图片处理DAO
 *
 */
public interface CAPLogoDao {
    /**
     * 查询所有Logo信息
     * @return
     */
    List<CAPLogo> getAllLogos() throws BusinessException;

    /**
     * 更新Logo信息
     * @param CAPLogo
     * @return
     * @throws BusinessException
     */
    boolean updateLogo(CAPLogo CAPLogo) throws BusinessException;

    /**
     * 根据FileURL获取logo信息
     * @param capLogo
     * @return
     * */
    CAPLogo findByFileUrl(Long capLogo);


}
