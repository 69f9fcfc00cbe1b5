package com.rentedex.cap4.magic.dao;

import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.ctp.util.FlipInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Data access for service summaries. A business id and version identify at most one summary when
 * loaded.
 */
public interface IMagicServiceSummaryDao {

    /**
     * 数据库查询指定条件的服务信息
     * @param info 分页信息
     * @param condition 查询条件
     * @return 符合条件的服务信息
     */
    List<MagicServiceSummary> findServices(Map<String, Object> condition, FlipInfo info);

    /**
     * 保存一条服务摘要
     * @param summary 摘要信息
     * @return True，保存成功，False，保存失败
     */
    boolean save(MagicServiceSummary summary);

    /**
     * 加载服务信息
     * @param businessId 业务ID
     * @param version 业务版本信息
     * @return 服务摘要信息
     */
    MagicServiceSummary loadServiceInfo(String businessId, String version);

    /**
     * 按照数据库ID查询服务摘要信息
     * @param id 摘要ID
     * @return 服务摘要信息
     */
    MagicServiceSummary loadServiceInfo(Long id);

    /**
     * 加载所有的服务摘要信息
     * @return 服务摘要信息
     */
    List<MagicServiceSummary> loadAllServices();

    /**
     * 根据服务名称搜索服务，仅限于企业服务，不包含系统的应用服务
     * @param version 服务控制版本
     * @param name 服务名称
     * @return 查询到的所有服务
     */
    List<MagicServiceSummary> searchServicesByName(List<String> version, String name);

    /**
     * 按照创建人搜索服务，
     * @param version 服务控制版本
     * @param creater 创建人ID列表
     * @return 查询到的所有服务
     */
    List<MagicServiceSummary> searchServicesByCreater(List<String> version, List<Long> creater);

    /**
     * 加载指定BusinessId类型的所有服务
     * @param businessId 服务的的业务ID
     * @return 所有的服务信息
     */
    List<MagicServiceSummary> searchServicesByBusiness(List<String> businessId);

    /**
     * 批量保存服务定义
     * @param summaries 要保存的服务定义列表
     * @return 保存结果集，True，表示保存成功
     */
    boolean saveAll(Collection<MagicServiceSummary> summaries);

    /**
     * 删除一个服务定义
     * @param summary 要删除的服务定义
     * @return 删除结果集，True，表示删除成功
     */
    boolean delete(MagicServiceSummary summary);

    /**
     * 批量删除服务定义摘要
     * @param summaries 要删除的服务定义摘要列表
     * @return 批量删除结果集，True，表示删除成功
     */
    boolean deleteAll(Collection<MagicServiceSummary> summaries);

    /**
     * 更新服务定义摘要
     * @param summary 服务定义摘要实体
     * @return 保存结果集，True，表示保存成功
     */
    boolean update(MagicServiceSummary summary);


    /**
     * 查询指定条件的外部服务
     *
     * @param clientTypes 客户端证书类型
     * @return 符合条件的数据
     */
    List<MagicServiceSummary> findExternalServices(List<MagicEnums.CertificateType> clientTypes, String wid, FlipInfo flip, Map<String, Object> conditions, boolean isRepository);
}
