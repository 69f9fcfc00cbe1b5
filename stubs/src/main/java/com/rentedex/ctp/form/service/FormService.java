/* Stand-in for the platform's older form engine service (static entry points): only the members this module calls. */
package com.rentedex.ctp.form.service;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.AttachmentManager;
import com.rentedex.ctp.common.po.filemanager.Attachment;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.bean.FormDataMasterBean;
import com.rentedex.ctp.form.bean.FormFieldBean;
import com.rentedex.ctp.form.modules.engin.authorization.FormAuthModuleDAO;
import com.rentedex.ctp.form.modules.engin.base.formData.FormDataDAO;
import com.rentedex.ctp.form.util.Enums;
import com.rentedex.ctp.organization.manager.OrgManager;

public class FormService {

    private static FormCacheManager cache() {
        return (FormCacheManager) AppContext.getBean("formCacheManager");
    }

    private static FormDataDAO dataDAO() {
        return (FormDataDAO) AppContext.getBean("formDataDAO");
    }

    private static FormBean form(Long formId) throws BusinessException {
        FormBean f = cache().getForm(formId);
        if (f == null) {
            throw new BusinessException("表单不存在：" + formId);
        }
        return f;
    }

    /** Whether the member may use the module: an authorisation row names the member or one of the member's departments, posts, levels, teams or accounts. */
    public static boolean checkRight(Enums.FormModuleAuthModuleType moduleType, long moduleId, Long userId) throws BusinessException {
        if (moduleType == null || userId == null) {
            return false;
        }
        OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
        List<Long> orgIds = new ArrayList<Long>(orgManager.getAllUserDomainIDs(userId));
        if (!orgIds.contains(userId)) {
            orgIds.add(userId);
        }
        FormAuthModuleDAO dao = (FormAuthModuleDAO) AppContext.getBean("formAuthModuleDAO");
        return dao.selectAuthCountByOrgAndModuleId(orgIds, moduleType.getKey(), moduleId) > 0;
    }

    public static boolean checkRight(Enums.FormModuleAuthModuleType moduleType, long moduleId, Long userId, Long formId) throws BusinessException {
        return checkRight(moduleType, moduleId, userId);
    }

    /** The record of the older engine's form. */
    public static FormDataMasterBean findDataById(Long recordId, Long formId) throws BusinessException, SQLException {
        return dataDAO().selectDataByMasterId(recordId, form(formId), null);
    }

    /** Saves the record (its session copy goes once it is stored when asked). */
    public static void saveOrUpdateFormData(FormDataMasterBean bean, Long formId, boolean removeSession) throws BusinessException {
        form(formId);
        dataDAO().saveOrUpdate(bean);
        if (removeSession && bean.getId() != null) {
            FormManager manager = (FormManager) AppContext.getBean("formManager");
            java.util.Map<String, Object> p = new java.util.HashMap<String, Object>();
            p.put("masterDataId", bean.getId());
            manager.removeSessionMasterData(p);
        }
    }

    /** Whether the values fit the form: every named master field exists, and sub rows name only sub fields. */
    public static boolean checkInputData(long formId, long viewId, long operationId, Map<String, String> masterValues,
            List<Map<String, String>> slaveValues, long id) throws BusinessException {
        FormBean form = form(formId);
        if (masterValues != null) {
            for (String name : masterValues.keySet()) {
                FormFieldBean f = form.getFieldBeanByName(name);
                if (f == null || !f.isMasterField()) {
                    return false;
                }
            }
        }
        if (slaveValues != null) {
            for (Map<String, String> row : slaveValues) {
                for (String name : row.keySet()) {
                    FormFieldBean f = form.getFieldBeanByName(name);
                    if (f == null || f.isMasterField()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** The attachments of the module's form data. */
    public static List<Attachment> getAllFormAttsByModuleId(Long moduleId) {
        AttachmentManager attachmentManager = (AttachmentManager) AppContext.getBean("attachmentManager");
        return attachmentManager.getByReference(moduleId);
    }

    /** The attachments of the module's form data (the operation shows every attachment field). */
    public static Set<Attachment> getFormAttsByAuth(Long moduleId, Long rightId) {
        return new HashSet<Attachment>(getAllFormAttsByModuleId(moduleId));
    }
}
