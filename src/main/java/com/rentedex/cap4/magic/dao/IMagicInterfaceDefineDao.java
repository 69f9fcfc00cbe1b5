package com.rentedex.cap4.magic.dao;

import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Data access for service method definitions, with a small in-memory lookup keyed by entity id.
 */
public interface IMagicInterfaceDefineDao {
    
    boolean initAll() throws BusinessException;
    boolean init(long formId) throws BusinessException;

    /**
     * Keeps the entity in memory under its id, replacing any entity cached under the same id.
     */
    void saveEntityInCache(MagicInterfaceDefineEntity entity);
    /**
     * Looks up a cached entity by business id, version id and method name, and returns null when
     * none is cached.
     */
    MagicInterfaceDefineEntity getEntityFormCache(String businessId,String versionId,String methodName);
    /**
     * 保存一个服务定义
     *
     * @param entity 服务定义实体
     * @return True，表示执行成功
     * @throws BusinessException 执行过程中发生的异常
     */
    boolean saveDefine(MagicInterfaceDefineEntity entity) throws BusinessException;
    /**
     * Batch form of saveDefine. A null or empty list writes nothing.
     */
    boolean saveDefine(List<MagicInterfaceDefineEntity> entity) throws BusinessException;

    /**
     * 更新一个服务定义
     *
     * @param entity 服务定义实体
     * @return True，表示执行成功
     * @throws BusinessException 执行过程中发生的异常
     */
    boolean update(MagicInterfaceDefineEntity entity) throws BusinessException;
    /**
     * Batch form of update. A null or empty list writes nothing.
     */
    boolean update(List<MagicInterfaceDefineEntity> entity) throws BusinessException;

    /**
     * 加载服务(包含所有版本)
     * 自关联到表单
     *
     * @param serviceType 服务类型
     * @param businssIds  服务ID
     * @param conditon    检索条件
     * @return 返回查询到的数据
     * @throws BusinessException 执行过程中发生的异常
     */
    List<MagicInterfaceDefineEntity> loadDefines(List<MagicEnums.BusinessMethodType> serviceType, List<String> businssIds, String conditon) throws BusinessException;

    /**
     * Loads definitions by primary key. A null or empty collection yields an empty list without a
     * query.
     */
    List<MagicInterfaceDefineEntity> findByIds(Collection<Long> ids) throws BusinessException;

    /**
     * Same as the three-argument loadDefines, but across every business id. The condition is a
     * substring match on name.
     */
    List<MagicInterfaceDefineEntity> loadDefines(List<MagicEnums.BusinessMethodType> serviceType, String conditon) throws BusinessException;

    /**
     * 加载服务定义
     *
     * @param businessId   服务ID
     * @param version 服务版本ID
     * @param methodName 方法名称
     * @return 返回服务定义实体
     * @throws BusinessException 执行过程中发生的异常
     */
    MagicInterfaceDefineEntity loadDefineById(String businessId, String version, String methodName) throws BusinessException;

    /**
     * 加载服务定义
     *
     * @param id 数据库表的主键ID
     * @return 返回数据库中的实体对象
     * @throws BusinessException 执行过程中发生的异常
     */
    MagicInterfaceDefineEntity loadDefineById(long id) throws BusinessException;

    /**
     * 查询所有的实体自定义服务
     *
     * @return 所有的实体自定义服务
     * @throws BusinessException 执行过程中发生的异常
     */
    List<MagicInterfaceDefineEntity> loadAllEntitys() throws BusinessException;

    /**
     * Returns definitions whose update marker ext3 is blank or lower than currentVersion.
     */
    List<MagicInterfaceDefineEntity> loadAllNeedUpdateEntitys(int currentVersion) throws BusinessException;

    /**
     * 条件查询所有实体的自定义服务
     *
     * @param info      分页信息
     * @param condition 检索条件
     * @return 分页后的数据
     * @throws BusinessException 执行过程中发生的异常
     */
    List<MagicInterfaceDefineEntity> loadAllEntitys(FlipInfo info, Map<String, Object> condition) throws BusinessException;

    /**
     * 按照业务ID 服务版本ID 查询所有的服务，包含下面的所有方法
     *
     * @param businessID 服务ID
     * @param version    服务版本ID
     * @return 查询到的所有参数
     * @throws BusinessException 执行过程中发生的异常
     */
    List<MagicInterfaceDefineEntity> loadAllEntitys(String businessID, String version) throws BusinessException;


    /**
     * 按照服务ID和服务Version ID 查询下面的指定类型服务
     *
     * @param businessID 服务ID
     * @param version    服务版本ID
     * @param st         服务类型
     * @return 查询到的所有指定类型的服务
     * @throws BusinessException 执行过程中发生的异常
     */
    List<MagicInterfaceDefineEntity> loadAllEntitys(String businessID, String version, MagicEnums.BusinessMethodType st) throws BusinessException;

    /**
     * Returns the definitions of one form, restricted to the given service types, newest first.
     */
    List<MagicInterfaceDefineEntity> loadDefines(long formId, int... type) throws BusinessException;

    /**
     * 加载服务
     * 自关联到表单
     *
     * @param formId 表单ID列表
     * @return 返回符合条件的数据
     * @throws BusinessException 执行过程中发生的异常
     */
    List<MagicInterfaceDefineEntity> loadDefines(List<Long> formId) throws BusinessException;

    /**
     * 判断传递进行定义名称是否重复，包含所有的版本信息
     *
     * @param name      服务定义名称
     * @param currentId 当前的服务ID
     * @return True，表示重复
     * @throws BusinessException 执行过程中发生的异常
     */
    boolean checkNameRepetition(String name, long currentId) throws BusinessException;

    /**
     * 删除指定服务ID指定版本ID的所有的服务
     *
     * @param businessID 服务ID
     * @param version    服务版本ID
     * @return True，表示删除成功
     * @throws BusinessException 执行过程中发生的异常
     */
    boolean delete(String businessID, String version) throws BusinessException;

    /**
     * 删除服务定义
     *
     * @param entitys 服务定义的实体
     * @return True，表示删除成功
     * @throws BusinessException 执行过程中发生的异常
     */
    boolean delete(List<MagicInterfaceDefineEntity> entitys) throws BusinessException;

}
