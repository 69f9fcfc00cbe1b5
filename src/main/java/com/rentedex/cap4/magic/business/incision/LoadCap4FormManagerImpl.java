/*
 * Lists CAP4 forms as a flat list of service summaries arranged as a tree, from up to two sections
 * chosen by the filterInfo attribute of the query. The business section groups each business
 * configuration's official forms under a root; the form-management section lists enabled forms
 * owned by the current user under one fixed category. Both read options from the condition's other
 * attributes and filter names by the condition text. businessManager4 and cap4FormCacheManager
 * must be injected first.
 */
package com.rentedex.cap4.magic.business.incision;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.modules.business.BizEnums;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.po.CAPFormDefinition;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MagicIncisionSource;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.datamagic.engine.out.service.entry.ServiceQueryCondition;
import com.rentedex.datamagic.engine.out.service.entry.ServiceSummary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LoadCap4FormManagerImpl implements IincisionSourceManager {


    private BusinessManager businessManager4;

    private CAP4FormCacheManager cap4FormCacheManager;

    @Override
    public MagicIncisionSource getSourceInfo() {
        MagicIncisionSource source = new MagicIncisionSource();
        source.setDisplayName("应用定制平台");
        source.setSourceType(MagicEnums.ProviderType.DEFAULT_FORM.getType());
        source.setSort(1);
        source.setEnabled(true);
        return source;
    }

    @Override
    public List<ServiceSummary> loadSources(int type, ServiceQueryCondition condtion) throws BusinessException {
        Map<String, Object> otherAttr = condtion.getOtherAttr();
        // Defaults: no business excluded, publishFlag -1, which the form-management section treats
        // as no filter, and an empty filterInfo, which selects only the business section.
        String currentBizId = ParamUtil.getString(otherAttr, "currentBizId", "");
        int publishFlag = ParamUtil.getInt(otherAttr, "publishFlag", -1);
        String filterInfo = ParamUtil.getString(otherAttr, "filterInfo", "");
        List<ServiceSummary> result = new LinkedList<>();
        String conditionName = condtion.getCondition();
        // Runs for a blank filterInfo or one containing cap4Biz; contains is a substring test, so
        // one value holding both markers enables both sections.
        if (Strings.isBlank(filterInfo) || filterInfo.contains("cap4Biz")) {
            //查出所有业务配置
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            parameterMap.put("businessType", "0");//查询cap4
            // Only the published and initial-state keys are passed on; any other publishFlag
            // leaves the publish filter out of the query.
            if (publishFlag == BizEnums.BizPublishState.published.getKey()) {
                parameterMap.put("publishFlag", BizEnums.BizPublishState.published.getKey());
            } else if (publishFlag == BizEnums.BizPublishState.initState.getKey()) {
                parameterMap.put("publishFlag", BizEnums.BizPublishState.initState.getKey());
            }
            FlipInfo fi = new FlipInfo();
            // A page size of Integer.MAX_VALUE fetches all businesses in one page.
            fi.setSize(Integer.MAX_VALUE);
            FlipInfo business = (FlipInfo) businessManager4.listBusiness(fi, parameterMap).get("validBusiness");
            List<Map<String, Object>> data = business.getData();
            ServiceSummary root = new ServiceSummary();
            root.setId("root");
            root.setName("应用表单");
            root.setIconSkin("treeCustomMenu");
            // The root is added before any business, so it is present even when no business has
            // listed forms.
            result.add(root);
            for (Map<String, Object> temp : data) {
                ServiceSummary resultItem = new ServiceSummary();
                String id = String.valueOf(temp.get("id"));
                Integer useFlag = ParamUtil.getInt(temp, "useFlag", 1);
                // Skips businesses with a blank id, the excluded currentBizId, or useFlag 0; a
                // missing useFlag counts as 1.
                if (StringUtils.isBlank(id) || id.equals(currentBizId) || useFlag == 0) {
                    continue;
                }
                String name = String.valueOf(temp.get("name"));
                resultItem.setId(id);
                resultItem.setName(name);
                resultItem.setParentId(root.getId());
                resultItem.setCategory(true);

                // The id must be numeric here, as parseLong throws NumberFormatException
                // otherwise.
                long idl = Long.parseLong(id);
                List<ServiceSummary> sub = new ArrayList<>();
                List<CAPFormDefinition> formList = businessManager4.getCAP4FormByBizId(idl);
                for (CAPFormDefinition cfd : formList) {
                    // Only forms whose state equals the official key are listed; a null state is
                    // skipped before it is compared.
                    if (cfd.getState() == null || Enums.FormStateEnum.official.getKey() != cfd.getState()) {
                        continue;
                    }
                    if(Strings.isNotBlank(conditionName)){
                        if(cfd.getName().indexOf(conditionName)==-1){
                            continue;
                        }
                    }
                    ServiceSummary capFormSummart = new ServiceSummary();
                    capFormSummart.setId(String.valueOf(cfd.getId()));
                    capFormSummart.setName(cfd.getName());
                    capFormSummart.setParentId(id);
                    sub.add(capFormSummart);
                }
                // A business is added only when at least one form survives the filters, and its
                // category entry goes right before its forms. Example: business 7 with form A
                // official and form B not official yields entries 7 then A.
                if (sub.isEmpty()) {
                    continue;
                }
                result.add(resultItem);
                result.addAll(sub);
            }
        }

        // Runs only when filterInfo is set and mentions cap4_formManager, so a blank filterInfo
        // never reaches it.
        if (Strings.isNotBlank(filterInfo) && filterInfo.contains("cap4_formManager")) {
            Map<String, Object> tempParams = new HashMap<>();
            tempParams.put("ownerId", AppContext.currentUserId());
            tempParams.put("orgAccountId",AppContext.currentAccountId());
            if(Strings.isNotBlank(conditionName)){
                tempParams.put("name",conditionName);
            }

            // The query passes owner, account and an optional name; each row is still checked
            // below against the cached form.
            List<Map<String, Object>> listMap = cap4FormCacheManager.getCap4FormDefinitionDAO().showFormList(null, tempParams);
            List<FormBean> formBeanList = new ArrayList<>();
            if (!listMap.isEmpty()) {
                for (Map<String, Object> map : listMap) {
                    Long formId = ParamUtil.getLong(map, "id", 0L);
                    FormBean f = this.cap4FormCacheManager.getForm(formId);
                    // A form not yet in the cache is initialised once and read again; if still
                    // absent it is skipped.
                    if(f == null){
                        this.cap4FormCacheManager.initForm(formId);
                        f = this.cap4FormCacheManager.getForm(formId);
                        if(f == null){
                            continue;
                        }
                    }
                    if (!f.isEnabled()) {
                        continue;
                    }

                    if(Strings.isNotBlank(conditionName)){
                        if(f.getFormName().indexOf(conditionName)==-1){
                            continue;
                        }
                    }

                    // Owner and name are checked on the cached bean, so the listing follows the
                    // cached form rather than the query row.
                    if (f.getOwnerId() != AppContext.currentUserId()) {
                        continue;
                    }

                    // -1 keeps every publish state; any other value must equal the form's publish
                    // flag exactly.
                    if (publishFlag != -1 && publishFlag != f.getPublishFlag()) {
                        continue;
                    }


                    formBeanList.add(f);
                }
            }
            // With no matching forms this section is left out, returning whatever the business
            // section built.
            if (formBeanList.isEmpty()) {
                return result;
            }
            ServiceSummary capFormSummart = new ServiceSummary();
            // Fixed id that each form below uses as parentId to hang under this category, which
            // itself has no parent.
            capFormSummart.setId("123456789");
            capFormSummart.setName("表单管理");
            capFormSummart.setIconSkin("treeCustomMenu");
            capFormSummart.setCategory(true);
            result.add(capFormSummart);
            for (FormBean f : formBeanList) {
                capFormSummart = new ServiceSummary();
                capFormSummart.setId(String.valueOf(f.getId()));
                capFormSummart.setName(f.getFormName());
                capFormSummart.setParentId("123456789");
                result.add(capFormSummart);
            }
        }

        return result;
    }

    public BusinessManager getBusinessManager4() {
        return businessManager4;
    }

    public void setBusinessManager4(BusinessManager businessManager4) {
        this.businessManager4 = businessManager4;
    }

    public CAP4FormCacheManager getCap4FormCacheManager() {
        return cap4FormCacheManager;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }
}
