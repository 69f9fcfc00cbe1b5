/* Stand-in for the platform's older form engine cache: only the members this module calls. It answers the older
   engine's forms from table form_bean (FormBeanRecord), where the platform's designers keep them, and caches the serial numbers, custom functions and owners that the platform
   and CAP4 share, read from their tables. */
package com.rentedex.ctp.form.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.bean.FormSerialNumberBean;
import com.rentedex.ctp.form.modules.engin.base.formBase.FormOwnerDAO;
import com.rentedex.ctp.form.modules.engin.base.serialNumber.SerialNumberDAO;
import com.rentedex.ctp.form.modules.engin.formula.FormCustomFunctionDAO;
import com.rentedex.ctp.form.po.FormBeanRecord;
import com.rentedex.ctp.form.po.FormCustomFunction;
import com.rentedex.ctp.form.po.FormOwner;
import com.rentedex.ctp.form.po.FormSerialNumber;
import com.rentedex.ctp.form.util.Enums;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.common.exceptions.BusinessException;

public class FormCacheManager {

    private static final Log LOGGER = CtpLogFactory.getLog(FormCacheManager.class);

    /** Serial-number state of a number bound to a form. */
    public static final String SERIAL_STATE_BOUND = "1";

    private final Map<Long, FormSerialNumberBean> serialNumbers = new ConcurrentHashMap<Long, FormSerialNumberBean>();
    private volatile boolean serialNumbersLoaded;
    private final Map<Long, List<FormCustomFunction>> customFunctions = new ConcurrentHashMap<Long, List<FormCustomFunction>>();

    private SerialNumberDAO serialNumberDAO;
    private FormCustomFunctionDAO formCustomFunctionDAO;
    private FormOwnerDAO formOwnerDAO;

    public void setSerialNumberDAO(SerialNumberDAO serialNumberDAO) {
        this.serialNumberDAO = serialNumberDAO;
    }

    public void setFormCustomFunctionDAO(FormCustomFunctionDAO formCustomFunctionDAO) {
        this.formCustomFunctionDAO = formCustomFunctionDAO;
    }

    public void setFormOwnerDAO(FormOwnerDAO formOwnerDAO) {
        this.formOwnerDAO = formOwnerDAO;
    }

    // ---- forms of the older engine ----

    public FormBean getForm(Long formId) {
        FormBeanRecord row = formId == null ? null : (FormBeanRecord) DBAgent.get(FormBeanRecord.class, formId);
        return row == null ? null : row.getForm();
    }

    public Map<Long, FormBean> getForms() {
        Map<Long, FormBean> forms = new LinkedHashMap<Long, FormBean>();
        for (Object row : DBAgent.loadAll(FormBeanRecord.class)) {
            FormBean f = ((FormBeanRecord) row).getForm();
            forms.put(f.getId(), f);
        }
        return forms;
    }

    public List<FormBean> getFormList() {
        return new ArrayList<FormBean>(getForms().values());
    }

    /** Whether the form may be used: switched on and in a usable state. */
    public boolean isEnabled(FormBean form) {
        return form != null && form.isEnabled() && form.getState() != Enums.FormStateEnum.inactive.getKey()
                && form.getState() != Enums.FormStateEnum.draft.getKey();
    }

    /** Switches the forms off (as the licence check asks). */
    public void transDisableForms(List<Long> formIds) {
        if (formIds == null) {
            return;
        }
        for (Long id : formIds) {
            FormBeanRecord row = (FormBeanRecord) DBAgent.get(FormBeanRecord.class, id);
            if (row != null) {
                FormBean f = row.getForm();
                f.setEnabled(false);
                f.setState(Enums.FormStateEnum.inactive.getKey());
                row.setForm(f);
                DBAgent.update(row);
            }
        }
    }

    /** Whether a form of the older engine already has the code. */
    public Boolean formCodeMapHasCode(String formCode) {
        if (formCode == null) {
            return Boolean.FALSE;
        }
        for (FormBean f : getFormList()) {
            if (formCode.equals(f.getFormCode())) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    // ---- serial numbers (table form_serial_number) ----

    private void loadSerialNumbers() {
        if (!serialNumbersLoaded) {
            synchronized (this) {
                if (!serialNumbersLoaded) {
                    for (FormSerialNumber po : serialNumberDAO.selectAll()) {
                        serialNumbers.put(po.getId(), new FormSerialNumberBean(po));
                    }
                    serialNumbersLoaded = true;
                }
            }
        }
    }

    public FormSerialNumberBean getSerialNumber(Long id) {
        if (id == null) {
            return null;
        }
        loadSerialNumbers();
        FormSerialNumberBean bean = serialNumbers.get(id);
        if (bean == null) {
            FormSerialNumber po = serialNumberDAO.selectById(id);
            if (po != null) {
                bean = new FormSerialNumberBean(po);
                serialNumbers.put(id, bean);
            }
        }
        return bean;
    }

    public List<FormSerialNumberBean> getSerialNumberList() {
        loadSerialNumbers();
        return new ArrayList<FormSerialNumberBean>(serialNumbers.values());
    }

    /** The account's serial number with the given name; null when there is none. */
    public FormSerialNumberBean getSerialNumberByName(String name, Long accountId) {
        for (FormSerialNumberBean b : getSerialNumberList()) {
            if (name != null && name.equals(b.getVariableName()) && (accountId == null || accountId.equals(b.getAccountId()))) {
                return b;
            }
        }
        return null;
    }

    /** The serial numbers of the signed-in member's account that a form may use: unbound ones and those bound to it. */
    public List<FormSerialNumberBean> getAccountUnuseSerialNumberList(Long formId) {
        Long accountId = AppContext.currentAccountId();
        List<FormSerialNumberBean> list = new ArrayList<FormSerialNumberBean>();
        for (FormSerialNumberBean b : getSerialNumberList()) {
            if (accountId != null && b.getAccountId() != null && !accountId.equals(b.getAccountId())) {
                continue;
            }
            boolean bound = SERIAL_STATE_BOUND.equals(b.getState());
            if (!bound || (formId != null && formId.equals(b.getFormId()))) {
                list.add(b);
            }
        }
        return list;
    }

    /** The form's serial numbers in the given state. */
    public Set<FormSerialNumberBean> getSerialNumberSateByFormId(Long formId, String state) {
        Set<FormSerialNumberBean> set = new LinkedHashSet<FormSerialNumberBean>();
        for (FormSerialNumberBean b : getSerialNumberList()) {
            if (formId != null && formId.equals(b.getFormId()) && (state == null || state.equals(b.getState()))) {
                set.add(b);
            }
        }
        return set;
    }

    public void addFormSerialNumberBean(long id, FormSerialNumberBean bean) {
        serialNumbers.put(id, bean);
    }

    public void removeFormSerialNumberBean(Long id) {
        if (id != null) {
            serialNumbers.remove(id);
        }
    }

    /** Reloads the serial numbers of a form from the database. */
    public void initFormSerialNumber(Long formId) {
        for (FormSerialNumber po : serialNumberDAO.selectByFormId(formId)) {
            serialNumbers.put(po.getId(), new FormSerialNumberBean(po));
        }
    }

    /** Puts the given serial numbers into the cache. */
    public void initFormSerialNumber(Collection<FormSerialNumber> list) {
        if (list == null) {
            return;
        }
        for (FormSerialNumber po : list) {
            if (po.getId() != null) {
                serialNumbers.put(po.getId(), new FormSerialNumberBean(po));
            }
        }
    }

    // ---- custom functions and owners ----

    public List<FormCustomFunction> getFormCustomFunction(Long formId) throws BusinessException {
        List<FormCustomFunction> list = customFunctions.get(formId);
        if (list == null) {
            list = new ArrayList<FormCustomFunction>(formCustomFunctionDAO.selectByFormId(formId));
            customFunctions.put(formId, list);
        }
        return list;
    }

    public FormOwner getFormOwner(Long formId) throws BusinessException {
        List<FormOwner> owners = formOwnerDAO.selectByFormId(formId);
        return owners.isEmpty() ? null : owners.get(0);
    }

    /** A cache change: with no cluster it is applied here at once (key "formId_functionId_auditState" for custom functions). */
    public void sendNotification(Object key, FormCache.FormCacheType type) {
        LOGGER.info("表单缓存更新：" + type + " " + key);
        if (type == FormCache.FormCacheType.CustomFunction_Reload && key != null) {
            String formId = String.valueOf(key).split("_")[0];
            try {
                customFunctions.remove(Long.valueOf(formId));
            } catch (NumberFormatException e) {
                customFunctions.clear();
            }
        } else if (type == FormCache.FormCacheType.SerialNumber_Reload) {
            serialNumbersLoaded = false;
            serialNumbers.clear();
        }
    }
}
