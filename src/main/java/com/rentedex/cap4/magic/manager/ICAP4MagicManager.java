/*
 * Declares the operations that tie form definitions (relationships, relationship maps, triggers
 * and trigger actions) to data services. They cover looking up service details and providers,
 * deleting reflection records tied to a relationship, trigger or form, turning stored interface
 * definitions into ServiceConfig objects, and importing mappings and services along with business
 * data. Every method declares BusinessException, so callers must handle or pass it on.
 * getServicesEntryByMapping returns the same map shape that convertEntrys accepts, so mappings
 * found through call points can be turned into service configurations.
 */
package com.rentedex.cap4.magic.manager;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.vo.DataRightEntity;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MagicImportResult;
import com.rentedex.cap4.magic.vo.MagicServiceDetail;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.datamagic.engine.domain.service.ServiceConfig;

import java.util.List;
import java.util.Map;

public interface ICAP4MagicManager {
    /**
     * 获取所有的服务明细
     *
     * @param businessId
     * @return
     * @throws BusinessException
     */
    public MagicServiceDetail getServiceDetailById(String businessId) throws BusinessException;

    /**
     * Looks up a DataRightEntity by the same kind of string business id that getServiceDetailById
     * takes.
     */
    public DataRightEntity getMethodAnnoEntityById(String businessId) throws BusinessException;


    public void updateMagic() throws BusinessException;


    /**
     * Takes the relationship map bean together with the id of the field being handled, and yields
     * a string id.
     */
    public String getRelationRealRightId(FormRelationshipMapBean relationMapBean, String curFieldId) throws BusinessException;


    /**
     * Relationship-level and trigger-level variants remove reflection records tied to that
     * relationship or trigger.
     */
    public void deleteReflectionByShip(FormRelationshipBean relationShip) throws BusinessException;


    public void deleteReflectionsByTrigger(FormTriggerBean formtriggerbean) throws BusinessException;

    /**
     * The overloads pair up: group-level beans (a trigger or a relationship) yield a list of Long
     * ids, while a single trigger action or relationship map bean yields one Long.
     */
    public List<Long> getServiceProviderSource(FormTriggerBean formTriggerBean) throws BusinessException;

    public Long getServiceProviderSource(FormTriggerActionBean formTriggerActionBean) throws BusinessException;

    public List<Long> getServiceProviderSource(FormRelationshipBean relationBean) throws BusinessException;

    public Long getServiceProviderSource(FormRelationshipMapBean relationMapBean) throws BusinessException;


    /**
     * Providers are addressed by a primitive long id here, so a null id cannot be passed.
     */
    public List<MagicInterfaceDefineEntity> getServiceByProvider(long id) throws BusinessException;


    public Map<Long, String> getServiceNameByProvider(long fromId) throws BusinessException;


    public List<FormRelationshipMapBean> getRelationBeansByFormId(long formId) throws BusinessException;


    public void deleteMagicByFormBean(FormBean newForm) throws BusinessException;


    public List<FormTriggerActionBean> getTriggerBeanByFormId(long id) throws BusinessException;

    /**
     * Accepts the map shape that getServicesEntryByMapping returns, keyed by string with a list of
     * interface entities per key.
     */
    public List<ServiceConfig> convertEntrys(Map<String, List<MagicInterfaceDefineEntity>> magicInterfaceDefineMaps) throws BusinessException;


    public List<ServiceConfig> getAllServicesByBizId(Long businessId, Map<String, Object> parameterMap) throws BusinessException;


    public List<MagicReflectionRelationPO> importMagicMappings(List<Map<String, Object>> poList, BusinessDataBean businessData) throws BusinessException;

    /**
     * Deprecated, so new import code should use importInvokeService or importServiceSummary, which
     * also report into a MagicImportResult.
     */
    @Deprecated
    public void importMagicService(List<ServiceConfig> configList, List<ServiceConfig> standardList, Map<String, Object> parameters,
                                   BusinessDataBean businessData, Map<String, Object> resultMap, MagicImportResult thirdServiceMap, String businessId, String rentedexVersion) throws BusinessException;


    public void importInvokeService(List<ServiceConfig> importServices, BusinessDataBean businessData, MagicImportResult dataMagicSampleResult) throws BusinessException;

    public void importServiceSummary(String businessId, String version, ServiceConfig standardService,
                                     MagicImportResult queryMagicDefineEntitys, BusinessDataBean businessData) throws BusinessException;


    public Map<String, List<MagicInterfaceDefineEntity>> getServicesEntryByMapping(List<MagicReflectionRelationPO> needProcessMappings) throws BusinessException;


    /**
     * Resolves one interface entity from a call-point string and the business method type that the
     * caller presets.
     */
    public MagicInterfaceDefineEntity getServiceEntryByCallPoint(String content, MagicEnums.BusinessMethodType preSetting) throws BusinessException;


    public List<MagicReflectionRelationPO> getMappingByPoints(List<String> callPoints) throws BusinessException;


    public void updateEntity() throws BusinessException;


}
