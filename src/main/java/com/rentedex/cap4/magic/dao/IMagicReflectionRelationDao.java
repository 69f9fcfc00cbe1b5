package com.rentedex.cap4.magic.dao;

import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;

import java.util.Collection;
import java.util.List;

/**
 * Data access for relations linking call points, business objects and triggers.
 */
public interface IMagicReflectionRelationDao {

    /**
     * Loads one relation by its primary key.
     */
    MagicReflectionRelationPO getRecordById(long id) throws BusinessException;

    boolean save(MagicReflectionRelationPO relation) throws BusinessException;

    /**
     * Persists several relations in one call.
     */
    boolean saveAll(List<MagicReflectionRelationPO> relations) throws BusinessException;

    boolean deleteById(long id) throws BusinessException;

    /**
     * Removes every relation of one call point.
     */
    boolean deleteByPoint(String point) throws BusinessException;

    /**
     * 删除callpoint,对象和触发器,三者的关联关系,用于同步Magic自带服务的工作流信息时,执行此方法
     * @param id 触发器ID或者e9ID
     * @return True,表示数据库执行完成
     * @throws BusinessException 执行过程中发生的异常
     */
    boolean deleteByActionOrShipId(String id) throws BusinessException;

    /**
     * Removes relations matching any of the given trigger or relation ids.
     */
    boolean deleteByTriggerOrRelationIds(List<Long> ids) throws BusinessException;

    /**
     * Batch form of deleteByPoint.
     */
    boolean deleteByPoints(List<String> points) throws BusinessException;

    /**
     * Removes exactly the given relation records.
     */
    boolean deleteEntrys(List<MagicReflectionRelationPO> relations) throws BusinessException;

    /**
     * 按照数据的业务ID，查询触发器的关联关系信息
     * @param bids 业务ID列表
     * @return 查询到的Callpoint
     * @exception BusinessException 执行过程中发生的异常
     */
    List<MagicReflectionRelationPO> getReflectionByBids(Collection<String> bids) throws BusinessException;

    /**
     * 单个查询指定的REFLECTION数据
     * @param callPoint 反射ID
     * @return 查询到的数据
     * @exception BusinessException 执行过程中发生的异常
     */
    List<MagicReflectionRelationPO> getReflectionRelationByCallPoint(String callPoint) throws BusinessException;

    /**
     * Batch form of getReflectionRelationByCallPoint.
     */
    List<MagicReflectionRelationPO> getReflectionByCallPoints(List<String> callPoint) throws BusinessException;

    /**
     * 按照触发器ID获取关联CallPoint
     * @param triggerId 触发器的ID
     * @param bid 业务ID
     * @return 查询到的数据
     * @exception BusinessException 执行异常
     */
    List<MagicReflectionRelationPO> getReflectionByCallId(String triggerId, String bid) throws BusinessException;

    /**
     * Loads relations attached to one form relation id.
     */
    List<MagicReflectionRelationPO> getReflectionByFormRelationId(Long relationId) throws BusinessException;

    /**
     * 按照Callpoint搜索触发器
     * @param callPoint 触发器反射ID
     * @param flip 分页信息
     * @return 查询到的数据
     */
    List<MagicReflectionRelationPO> getReflectionByCallPoints(List<String> callPoint, FlipInfo flip)throws BusinessException;

    /**
     * Loads relations attached to any of the given form ids.
     */
    List<MagicReflectionRelationPO> getReflectionByFormIdList(List<Long> ids)throws BusinessException;

}
