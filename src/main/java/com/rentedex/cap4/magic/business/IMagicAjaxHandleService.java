/*
 * Declares the operations that the magic module's front-end requests call directly: creating
 * services, business methods and implementations, deleting services and implementations, and
 * loading lists or FlipInfo results about providers, invocations, forms and bindings. Most
 * operations take an untyped Map of request fields and return a Map, List or FlipInfo, so the keys
 * they expect are fixed by the implementation, not by these signatures. Every operation may throw
 * BusinessException, and createService also declares IOException and ZipException.
 * createMagicMethod and createInternalImpl each take a second Map named result alongside params.
 */
package com.rentedex.cap4.magic.business;

import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.vo.MagicIncisionSource;
import com.rentedex.cap4.magic.vo.MagicServiceDetail;
import com.rentedex.cap4.magic.vo.ResponseMessage;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.datamagic.engine.out.service.entry.OutServiceInfo;
import com.rentedex.datamagic.engine.out.service.entry.ServiceSummary;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.exception.ZipException;

/**
 * 描述：一些由前端直接调用，不是通过uri方式调用后台的代码接口
 */
public interface IMagicAjaxHandleService {
    /**
     * 配置所有已解析好的源码
     *
     * @param params
     *            参数包含
     *            1. 源码文件id
     *            2. 服务基本信息
     * @return 处理结果
     */
    public Map<String, Object> createService(Map<String, Object> params) throws BusinessException, IOException, ZipException;

    /**
     * 创建当前选择源码对应业务操作方法
     *
     * @param params
     *            参数包含
     *            1.当前选中的的业务方法固定属性
     *            2.保存到数据库时的相关参数
     *            3.当前需要创建的源码文件相关信息
     *            4.服务类型
     * @return 处理结果
     * @throws BusinessException
     */
    public Map<String, Object> createMagicMethod(Map<String, Object> params, Map<String, Object> result) throws BusinessException;

    /**
     * 创建当前选择源码对应实现方法
     *
     * @param params
     *            当前选中的的实现方法固定属性
     * @return 保存后相关参数
     * @throws BusinessException
     */
    public Map<String, Object> createInternalImpl(Map<String, Object> params, Map<String, Object> result) throws BusinessException;

    /**
     * 该功能类型下，返回所有支持的操作类型
     * 
     * @param params
     *            参数
     * @return 所有支持的操作类型
     * @throws BusinessException
     */
    public List<Map<String, Object>> loadAllSupportBusinessMethod(Map<String, Object> params) throws BusinessException;

    /**
     * 展现服务的相关信息
     *
     * @throws BusinessException
     */
    public Map<String, Object> showServiceInfo(Map<String, Object> params) throws BusinessException;

    /**
     * 切换接口相关实现
     *
     * @throws BusinessException
     */
    public Map<String, Object> switchMagicImpl(Map<String, Object> params) throws BusinessException;

    /**
     * Takes a list of service ids and reports the outcome as a returned Map rather than void;
     * failures surface as BusinessException.
     */
    public Map<String, Object> deleteService(List<String> serviceIds) throws BusinessException;

    /**
     * Same shape as deleteService, but the list holds implementation ids rather than service ids.
     */
    public Map<String, Object> deleteServiceImpl(List<String> implIds) throws BusinessException;

    /**
     * Takes a FlipInfo plus the ajaxData map and returns a FlipInfo, the pattern shared by the
     * other FlipInfo-returning queries below.
     */
    FlipInfo loadAllProviderServices(FlipInfo flipInfo, Map<String, Object> ajaxData) throws BusinessException;
    
    FlipInfo loadAllInvokeServices(FlipInfo flipInfo, Map<String, Object> ajaxData) throws BusinessException;

    /**
     * Follows the same FlipInfo-in, FlipInfo-out shape; the ajaxData keys it needs are set by the
     * implementation.
     */
    FlipInfo loadInvokeInfoByServiceId(FlipInfo flipInfo, Map<String, Object> ajaxData) throws BusinessException;

    /**
     * Returns a plain list of maps rather than a FlipInfo, so the caller receives the whole result
     * in one list.
     */
    List<Map<String, Object>> loadInvokeServiceCategory(Map<String, Object> ajaxData) throws BusinessException;

    FlipInfo loadServicesByOwnerType(FlipInfo flipInfo, Map<String, Object> ajaxData) throws BusinessException;

    FlipInfo showServiceProviderInfo(FlipInfo flipInfo, Map<String, Object> ajaxData) throws BusinessException;

    /**
     * Unlike its neighbours, this takes a typed MagicServiceSummary instead of a Map, so the
     * filter values are the fields of that class.
     */
    List<Map<String, Object>> showProvidersSummarys(MagicServiceSummary ajaxData) throws BusinessException;

    /**
     * Returns ServiceSummary objects from the datamagic engine rather than maps; convertOutService
     * below takes and returns that same type.
     */
    List<ServiceSummary> loadAllAvailableService(Map<String, Object> ajaxData) throws BusinessException;

    List<Map<String, Object>> loadAllServicesOwnerType(Map<String, Object> ajaxData) throws BusinessException;

    /**
     * load 所有可用的接口
     * 
     * @param ajaxData
     *            参数
     * @throws BusinessException
     */
    public List<OutServiceInfo> loadOutServices(Map<String, Object> ajaxData) throws BusinessException;

    List<Map<String, Object>> loadFormByBizId(Map<String, Object> ajaxData) throws BusinessException;

    List<Map<String, Object>> loadBizConfigs(Map<String, Object> ajaxData) throws BusinessException;

    List<ServiceSummary> loadAllAvailableBusiness(Map<String, Object> ajaxData) throws BusinessException;

    List<MagicIncisionSource> loadAllIncisionSources(Map<String, Object> ajaxData) throws BusinessException;

    /**
     * Batch update that takes a list of maps and answers with a ResponseMessage instead of a Map.
     */
    ResponseMessage updateDefineInfo(List<Map<String, Object>> params) throws BusinessException;

    /**
     * Overloaded: this form takes an id and a service code, the next form takes only an id, and
     * both return a MagicServiceDetail.
     */
    MagicServiceDetail getServiceDetailById(String id, String servicesCode) throws BusinessException;

    MagicServiceDetail getServiceDetailById(String servicesId) throws BusinessException;

    /**
     * Accepts several service ids in one call and answers with a String-to-String map.
     */
    Map<String, String> checkMagicServiceExists(List<String> serviceIds) throws BusinessException;

    /**
     * Takes a ServiceSummary together with a bind type and bind id and returns a ServiceSummary;
     * whether that is the same object or a new one depends on the implementation.
     */
    ServiceSummary convertOutService(String bindType, String bindId, ServiceSummary service) throws BusinessException;

    List<Map<String, Object>> selectFormBind(Map<String, Object> ajaxData) throws BusinessException;

    List<Map<String, Object>> selectFormTemplate(Map<String, Object> ajaxData) throws BusinessException;

    Map<String, Object> getFormFieldBeans(Map<String, Object> ajaxData) throws BusinessException;

    List<Map<String, Object>> getAllFormFieldList(Map<String, Object> ajaxData) throws BusinessException;

    Map<String, Object> getFormInfoForMagicImpl(Map<String, Object> map) throws BusinessException;

    Map<String, Object> checkHandlePermission(Map<String, Object> ajaxData) throws BusinessException;
    
    /**
     * Like most of the write operations here, it returns a Map result and reports errors as
     * BusinessException.
     */
    Map<String, Object> installExternal(Map<String, Object> ajaxData) throws BusinessException;
}
