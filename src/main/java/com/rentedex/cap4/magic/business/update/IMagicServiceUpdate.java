package com.rentedex.cap4.magic.business.update;

import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

/**
 * 更新的处理
 */
public interface IMagicServiceUpdate {

    /**
     * 执行更新
     *
     * @param oldInfo
     * @param sort
     * @return
     * @throws BusinessException
     */
    List<MagicInterfaceDefineEntity> update(List<MagicInterfaceDefineEntity> oldInfo, int sort) throws BusinessException;

    /**
     * 获取排序
     *
     * @return
     */
    int updateSort();
}
