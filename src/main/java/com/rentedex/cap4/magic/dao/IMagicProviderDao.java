package com.rentedex.cap4.magic.dao;

import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.vo.MagicEnums;

import java.util.List;

/**
 * Data access for service providers, grouped by business id and version id.
 */
public interface IMagicProviderDao {
    /**
     * 加载指定服务ID 服务版本ID的服务提供方
     *
     * @param businessId 服务ID
     * @param version    服务版本ID
     * @return 所有的服务提供方信息
     */
    List<MagicServiceProviderPO> loadProviders(String businessId, String version);

    /**
     * 加载自定义提供方服务
     *
     * @param businessId 服务ID
     * @param version    服务版本ID
     * @param sourceId   当前Magic插件的WID(相当于一个超级管理员)
     * @param name       提供方服务的名称
     * @return 指定条件的服务提供方信息
     */
    List<MagicServiceProviderPO> loadProviders(String businessId, String version, String sourceId, String name);

    /**
     * 查询指定类型的提供方服务
     *
     * @param businessId 服务ID
     * @param version    服务版本ID
     * @param status     提供方服务状态
     * @return 指定的服务提供方信息
     */
    MagicServiceProviderPO loadProviders(String businessId, String version, MagicEnums.ProviderStatus status);

    /**
     * 加载指定状态的所有服务
     *
     * @param st 提供方服务状态
     * @return 指定状态的所有提供方服务
     */
    List<MagicServiceProviderPO> loadAllProviders(MagicEnums.ProviderStatus st);

    /**
     * 加载所有提供方服务
     *
     * @return 所有的提供方服务信息
     */
    List<MagicServiceProviderPO> loadAllProviders();

    /**
     * Persists one provider record.
     */
    void saveProvider(MagicServiceProviderPO provider);

    /**
     * Persists several provider records in one call.
     */
    void saveProviders(List<MagicServiceProviderPO> providers);

    /**
     * Writes changes to existing provider records.
     */
    void updateProviders(List<MagicServiceProviderPO> providers);

    /**
     * Removes every provider of the given business id and version id.
     */
    void deleteProvides(String businessId, String version);

    /**
     * Removes exactly the given provider records.
     */
    void deleteProvides(List<MagicServiceProviderPO> providers);

    /**
     * 删除指定来源的提供方服务
     *
     * @param sourceId 插件的ID，用于隔离
     * @param pt       提供方服务类型
     */
    void deleteProvidesBySource(String sourceId, MagicEnums.ProviderType pt);

    /**
     * 按照服务ID和服务版本ID 将服务的提供方服务切换为另外一个提供方服务
     *
     * @param businessId 服务ID
     * @param version    服务版本ID
     * @param providerId 提供方ID
     * @return 更改的提供方信息
     */
    List<MagicServiceProviderPO> switchProvider(String businessId, String version, long providerId);

    /**
     * 查询指定Source的指定类型的服务提供方
     *
     * @param sourceId 插件的ID，用于隔离
     * @param st       提供方状态
     * @param pt       提供方类型
     * @return 服务提供方信息
     */
    List<MagicServiceProviderPO> getProvidersBySource(String sourceId, MagicEnums.ProviderStatus st, MagicEnums.ProviderType pt);

    /**
     * 查询指定的提供方
     *
     * @param id 提供方ID
     * @return 提供方信息
     */
    MagicServiceProviderPO getById(Long id);
}
