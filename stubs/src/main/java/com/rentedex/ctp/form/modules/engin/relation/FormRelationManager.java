/* Stand-in for the platform's older form engine relation manager: only the members this module calls. */
package com.rentedex.ctp.form.modules.engin.relation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.bean.FormAuthViewBean;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.bean.FormDataMasterBean;
import com.rentedex.ctp.form.bean.FormFieldBean;
import com.rentedex.ctp.form.po.CtpTemplateRelationAuth;
import com.rentedex.ctp.form.po.FormRelation;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.DBAgent;

public class FormRelationManager {

    /** Collaborations whose related data the member may open, by member id (recorded by RelationAuthorityBySummaryId). */
    private final Map<Long, Set<Long>> relationRights = Collections.synchronizedMap(new HashMap<Long, Set<Long>>());

    /** Lets the signed-in member open the related data of the collaboration (key: the kind of relation). */
    public void RelationAuthorityBySummaryId(Long summaryId, int key) {
        Long member = AppContext.currentUserId();
        if (member == null || summaryId == null) {
            return;
        }
        Set<Long> set = relationRights.get(member);
        if (set == null) {
            set = Collections.synchronizedSet(new HashSet<Long>());
            relationRights.put(member, set);
        }
        set.add(summaryId);
    }

    /** Whether the member was let open the related data of the collaboration. */
    public boolean hasRight4UserCol(Long member, Long moduleId) {
        Set<Long> set = member == null ? null : relationRights.get(member);
        return set != null && moduleId != null && set.contains(moduleId);
    }

    @SuppressWarnings("unchecked")
    public List<CtpTemplateRelationAuth> getCtpTemplateRelationAuths(Long templateId) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("templateId", templateId);
        return DBAgent.find("from CtpTemplateRelationAuth where templateId = :templateId", p);
    }

    public void deleteCtpTemplateRelationAuths(Long templateId) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("templateId", templateId);
        DBAgent.bulkUpdate("delete from CtpTemplateRelationAuth where templateId = :templateId", p);
    }

    public void saveCtpTemplateRelationAuths(List<CtpTemplateRelationAuth> list) {
        if (list == null) {
            return;
        }
        for (CtpTemplateRelationAuth a : list) {
            a.setIdIfNew();
            DBAgent.merge(a);
        }
    }

    /**
     * Fills the fields related to member fields: a field whose relation takes a member attribute (toRelationAttrType
     * member) gets the attribute (viewAttr: name, code, department, post, level, account) of the member its source
     * field (fromRelationAttr) holds.
     */
    public void dealAllOrgFieldRelation(FormBean form, FormDataMasterBean bean, FormAuthViewBean auth, boolean isNew, boolean onlyEmpty)
            throws BusinessException {
        OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
        List<FormFieldBean> fields = new ArrayList<FormFieldBean>(form.getAllFieldBeans());
        for (FormFieldBean f : fields) {
            FormRelation r = f.getFormRelation();
            if (r == null || r.getToRelationAttrType() == null
                    || r.getToRelationAttrType() != FormRelationEnums.ToRelationAttrType.data_relation_member.getKey()
                    || !f.isMasterField()) {
                continue;
            }
            if (onlyEmpty && bean.getFieldValue(f.getName()) != null) {
                continue;
            }
            Object src = bean.getFieldValue(r.getFromRelationAttr());
            if (src == null || "".equals(String.valueOf(src))) {
                bean.addFieldValue(f.getName(), null);
                continue;
            }
            V3xOrgMember member = orgManager.getMemberById(Long.valueOf(String.valueOf(src)));
            if (member == null) {
                continue;
            }
            String attr = r.getViewAttr() == null ? "name" : r.getViewAttr();
            Object value;
            switch (attr) {
                case "code":
                    value = member.getCode();
                    break;
                case "department":
                    value = member.getOrgDepartmentId();
                    break;
                case "post":
                    value = member.getOrgPostId();
                    break;
                case "level":
                    value = member.getOrgLevelId();
                    break;
                case "account":
                    value = member.getOrgAccountId();
                    break;
                default:
                    value = member.getName();
                    break;
            }
            bean.addFieldValue(f.getName(), value);
        }
    }
}
