package com.rentedex.cap4.form.modules.business;

import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 应用商城模块的数据库操作类。
 */
public interface BusinessDAO {

    /**
     * In the implementation, an empty table yields the current time rather than null.
     */
    public Date findMaxUpdateDate() throws BusinessException;

    /**
     * 查询所有的应用配置。
     * @return
     * @throws BusinessException
     */
    public List<CapBizConfig> getAllCtpBizConfig() throws BusinessException;

    /**
     * 根据添加的参数查询应用（考虑全部权限的情况）。
     * @param fi
     * @param params
     * @return
     * @throws BusinessException
     */
    public List<Map<String, Object>> findAllByCondition(FlipInfo fi, Map<String, Object> params)
            throws BusinessException;

    /**
     * 根据应用编号更新应用图标。
     * @param bizId
     * @param params
     * @throws BusinessException
     */
    public void updateBizIcon(Long bizId, Map<String, Object> params) throws BusinessException;

    /**
     * 根据菜单编号查询应用配置。
     * @param menuId
     * @return
     * @throws BusinessException
     */
    public CapBizConfig findBizConfigByMenuId(Long menuId) throws BusinessException;

    /**
     * 根据应用编号查询应用配置。
     * @param bizId
     * @return
     * @throws BusinessException
     */
    public CapBizConfig findBizConfigById(Long bizId) throws BusinessException;

    /**
     * 根据应用编号删除应用配置。
     * @param bizConfigIds
     * @throws BusinessException
     */
    public void deleteBizConfig(List<Long> bizConfigIds) throws BusinessException;

    /**
     * 根据应用名称查询应用（在当前单位查询）。
     * @param name
     * @param accountId
     * @return
     * @throws BusinessException
     */
    public List<Long> findBizConfigsByName(String name, Long accountId, String bizConfigId) throws BusinessException;

    /**
     * 保存或者更新应用配置。
     * @param bizConfig
     * @throws BusinessException
     */
    public void saveOrUpdateBizConfig(CapBizConfig bizConfig) throws BusinessException;

    /**
     * 根据业务编号删除应用配置。
     * @param bizId
     * @throws BusinessException
     */
    public void deleteBizConfig(Long bizId) throws BusinessException;

    /**
     * Returns the highest bizSort plus one, or 990 when there is no value; e.g. a maximum of 12
     * gives 13.
     */
    Integer findMaxSort() throws BusinessException;

    void initOrgAccocunt() throws BusinessException;

    /**
     * 更新业务状态
     * @param bizId
     */
    void updateBizState(Long bizId, int statue) throws BusinessException;

    /**
     * The implementation adds 0 to the given list, so the list must be modifiable and the caller
     * sees the extra element. An empty list still runs, updating by the single id 0.
     */
    void updateBizState(List<Long> bizId, int statue) throws BusinessException;

    /**
     * Limited to configs created by the current user in the current account.
     */
    List<CapBizConfig> selectBizListByState(int statue) throws BusinessException;

    /**
     * True when a config with this id exists.
     */
    boolean hasSameBizById(Long key) throws BusinessException;

    /**
     * 更新业务id归属创建人或所属单位等
     * @param bizConfigIds 业务id
     * @param ownerId 继承人id
     * @param ownerName 继承人名称
     * @return 成功或失败
     */
    boolean updatePeopleBelongBatch(String bizConfigIds,
                                    Long ownerId,
                                    String ownerName,
                                    String moduleFlag,
                                    Long accountId) throws BusinessException;
}
