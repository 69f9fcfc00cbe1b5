/*
 * Decides whether the current user owns one or several business ids used by templates. The
 * single-id check first looks the id up as a business config, then as a cached form, then asks the
 * report API bean, and compares the owner found with the current user. The collection check runs
 * the single-id check on each distinct id and fails on the first id that is not owned.
 */
package com.rentedex.cap4.template.manager.impl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.template.api.CAPBusinessTemplateReportApi;
import com.rentedex.cap4.template.manager.CAPBusinessManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;

public class CAPBusinessManagerImpl implements CAPBusinessManager {

    private static final Log      LOGGER            = CtpLogFactory.getLog(CAPBusinessManagerImpl.class);
    private BusinessManager       businessManager4;
    private CAP4FormCacheManager cap4FormCacheManager;

    @Override
    public boolean checkBizOwnerAuth4Template(Long bizId) {
        // A null bizId counts as allowed. Any other id starts as denied and becomes allowed only
        // when one of the three lookups confirms ownership, so an unknown id, a missing report
        // bean or a BusinessException (which is logged) all give false.
        boolean auth = false;
        if (bizId == null) {
            auth = true;
        }
        else {
            Long userId = AppContext.currentUserId();
            try {
                BizConfigBean bizConfigBean = businessManager4.findBizConfigById(bizId);
                if (bizConfigBean != null) {
                    auth = userId.equals(bizConfigBean.getOwnerId());
                }
                else {
                    FormBean formBean = cap4FormCacheManager.getForm(bizId);
                    if(formBean != null) {//参照表单
                        auth = userId.equals(formBean.getOwnerId());
                    } else {//查询Report
                        // The report API is fetched by bean name from AppContext at call time; if
                        // no bean is returned, auth stays false.
                        CAPBusinessTemplateReportApi capBusinessTemplateGlobalReportApi = (CAPBusinessTemplateReportApi) AppContext.getBean("capBusinessTemplateGlobalReportApi");
                        if(capBusinessTemplateGlobalReportApi != null) {
                            auth = capBusinessTemplateGlobalReportApi.checkReportOwnerAuth(bizId);
                        }
                    }
                }
            }
            catch (BusinessException e) {
                LOGGER.error("checkBizOwnerAuth4Template is exception , bizId is " + bizId + " , userId is " + userId, e);
            }
        }
        return auth;
    }

    @Override
    public boolean checkBizOwnerAuth4Template(Collection<Long> bizIds) {
        // A null or empty collection passes. Ids are deduplicated first, reusing the collection
        // when it is already a Set, so for [5, 5, 7] only 5 and 7 are checked. The loop stops at
        // the first id that fails.
        if(bizIds == null || bizIds.isEmpty()){
            return true;
        }
        Set<Long> bizIdSets;
        if(bizIds instanceof Set){
            bizIdSets = (Set)bizIds;
        }else{
            bizIdSets = new HashSet<>();
            bizIdSets.addAll(bizIds);
        }
        boolean authResult = true;
        Iterator<Long> iterator = bizIdSets.iterator();
        while(iterator.hasNext()){
            if(!checkBizOwnerAuth4Template(iterator.next())){
                authResult = false;
                break;
            }
        }
        return authResult;
    }

    public void setBusinessManager4(BusinessManager businessManager4) {
        this.businessManager4 = businessManager4;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

}
