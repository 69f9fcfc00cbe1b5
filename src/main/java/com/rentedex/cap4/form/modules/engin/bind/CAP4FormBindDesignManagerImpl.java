/*
 * Edits the binds of a form being designed and schedules the cycle flows of published forms. Edit
 * methods load the designer's copy of the form through editing, change its FormBindBean, and hand
 * the same object to saveEditingForm. Unflow binds are FormBindAuthBean entries whose list
 * settings arrive as JSON; objList turns them into SimpleObjectBean lists, and objJson and
 * bindJson turn them back. Flow templates are CtpTemplate objects on the bind's flow template
 * list, and each carries a cycle-setting map in its extra attributes. saveTemplate2DB makes the
 * stored templates match that list, and newFormBindQuartzJob reads the cycle settings of stored
 * templates to create QuartzHolder jobs, after first deleting the form's old jobs.
 */
package com.rentedex.cap4.form.modules.engin.bind;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormBindBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataManager;
import com.rentedex.cap4.form.modules.engin.design.CAP4FormDesignManager;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.quartz.QuartzHolder;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Binds of the form in design: its unflow binds (list settings: fields shown, searched, sorted
 * and updated, rights) and its flow templates, kept on the designer's copy of the form and
 * stored with it; the cycle (scheduled) flow templates of a published form.
 */
public class CAP4FormBindDesignManagerImpl implements CAP4FormBindDesignManager {

    /**
     * Logs the failures that deleteBindAuth catches and each cycle job that is scheduled.
     */
    private static final Log LOGGER = CtpLogFactory.getLog(CAP4FormBindDesignManagerImpl.class);

    /** Bean of the cycle flow job. */
    static final String BIND_JOB_BEAN = "cap4FormBindQuartzJob";

    /** Extra attributes of a flow template that hold its cycle setting. */
    static final String CYCLE = "cycleSetting";

    /**
     * Gives the designer's session copy of a form and saves it back; each edit method reads and
     * writes through it.
     */
    private CAP4FormDesignManager cap4FormDesignManager;

    /**
     * Published forms held in cache: looked up by id or code, or all of them as a list; its
     * definition DAO stores the changes made by updateAuthBatch.
     */
    private CAP4FormCacheManager cap4FormCacheManager;

    /**
     * Used only by getCollSubjuet to fill a title setting with a record's values.
     */
    private CAP4FormDataManager cap4FormDataManager;

    /**
     * Stored flow templates: lookup by id or number, listing by form, save, update and delete.
     */
    private TemplateManager templateManager;

    // ------------------------------------------------------------------ helpers

    private FormBean editing(Long formId) throws BusinessException {
        // Every edit method starts here with the tag "bind", so the object it returns is the one
        // later passed to saveEditingForm and the changes end up in that saved copy.
        return cap4FormDesignManager.checkAndLoadForm2Session(formId, "bind");
    }

    private static FormBindBean bindOf(FormBean fb) {
        // Creates the bind on first use and links it to the form both ways, so callers of bindOf
        // never get null.
        if (fb.getBind() == null) {
            FormBindBean bind = new FormBindBean();
            bind.setFormBean(fb);
            fb.setBind(bind);
        }
        return fb.getBind();
    }

    private static List<SimpleObjectBean> objList(Object json) {
        List<SimpleObjectBean> list = new ArrayList<SimpleObjectBean>();
        // Accepts either JSON text or an object that is already parsed; blank text becomes null,
        // and anything that is not a list gives an empty list.
        Object parsed = json instanceof String ? (Strings.isBlank((String) json) ? null : JSONUtil.parseJSONString((String) json)) : json;
        if (parsed instanceof List) {
            // Only map elements become beans and others are skipped, so "[{...}, 1]" yields one
            // SimpleObjectBean.
            for (Object o : (List<?>) parsed) {
                if (o instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> m = (Map<String, Object>) o;
                    list.add(SimpleObjectBean.fromJsonObj(m));
                }
            }
        }
        return list;
    }

    private static List<Map<String, Object>> objJson(List<SimpleObjectBean> list) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        // A null list gives an empty JSON array, so the fields in bindJson are never null.
        if (list != null) {
            for (SimpleObjectBean s : list) {
                out.add(s.getJsonObj4Db(false));
            }
        }
        return out;
    }

    private static Map<String, Object> bindJson(FormBindAuthBean b) {
        // Keeps insertion order, so the JSON keys come out in the order they are put here.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        // The id is written as text, so the 64-bit value travels as a JSON string and not as a
        // number.
        m.put("id", String.valueOf(b.getId()));
        m.put("name", b.getName());
        m.put("showFieldList", objJson(b.getShowFieldList()));
        m.put("searchFieldList", objJson(b.getSearchFieldList()));
        m.put("orderByList", objJson(b.getOrderByList()));
        m.put("updateAuthList", objJson(b.getUpdateAuthList()));
        m.put("authList", objJson(b.getAuthList()));
        m.put("customAuthList", objJson(b.getCustomAuthList()));
        m.put("showFormAuth", b.getShowFormAuth());
        m.put("comments", b.getComments());
        m.put("scanCodeInput", b.getScanCodeInput());
        return m;
    }

    // ------------------------------------------------------------------ unflow binds

    /** The bind (params: formId, bindId; a new one when none) as JSON. */
    @Override
    public String editBindAuth(Map<String, Object> params) throws BusinessException {
        // Blank formId or a form that cannot be loaded fails in editing before anything else runs.
        FormBean fb = editing(ParamUtil.getLong(params, "formId"));
        String bindId = ParamUtil.getString(params, "bindId");
        // A blank bindId, or one the bind does not know, gives a fresh bean with a new id; that
        // bean is not added to the bind and nothing is saved.
        FormBindAuthBean b = Strings.isBlank(bindId) ? null : bindOf(fb).getFormBindAuthBean(bindId);
        if (b == null) {
            b = new FormBindAuthBean();
            b.setId(UUIDLong.longUUID());
            b.setFormId(fb.getId());
        }
        return JSONUtil.toJSONString(bindJson(b));
    }

    /**
     * Saves a bind on the form in design (params: formId, id (new when blank), name, and the
     * lists as JSON: showFieldList, searchFieldList, orderByList, updateAuthList, authList,
     * customAuthList; showFormAuth, comments, scanCodeInput). Returns the bind id.
     */
    @Override
    public String saveOrUpdateBindAuth(Map<String, String> params) throws BusinessException {
        // Long.valueOf throws if formId is missing or not a number.
        FormBean fb = editing(Long.valueOf(params.get("formId")));
        FormBindBean bind = bindOf(fb);
        String id = params.get("id");
        // A non-blank id that the bind does not hold leaves b null, so the branch below creates
        // the bind.
        FormBindAuthBean b = Strings.isBlank(id) ? null : bind.getFormBindAuthBean(id);
        String now = DateUtil.formatDateTime(new Date());
        // The id is chosen in this order: the existing bean's id, then a new UUID when id is
        // blank, then the given id parsed. So id "123" that is not yet in the bind creates a bind
        // with id 123.
        Long bindId = b != null ? b.getId() : Strings.isBlank(id) ? UUIDLong.longUUID() : Long.valueOf(id.trim());
        String name = params.get("name");
        // The check skips the bind with this bindId, so saving a bind under its current name
        // passes.
        String msg = checkSameBindName(fb.getId(), name, bindId);
        if (Strings.isNotBlank(msg)) {
            throw new BusinessException(msg);
        }
        // A new bean gets its creator and create time only here; later saves keep them.
        if (b == null) {
            b = new FormBindAuthBean();
            b.setId(bindId);
            b.setFormId(fb.getId());
            b.setCreator(AppContext.currentUserId());
            b.setCreateTime(now);
            b.setFormBindBean(bind);
            bind.addFormBindAuthBean(b);
        }
        b.setName(name);
        // Each list is replaced as a whole. A list parameter that is missing or blank goes through
        // objList and becomes an empty list, which clears that setting.
        b.setShowFieldList(objList(params.get("showFieldList")));
        b.setSearchFieldList(objList(params.get("searchFieldList")));
        b.setOrderByList(objList(params.get("orderByList")));
        b.setUpdateAuthList(objList(params.get("updateAuthList")));
        b.setAuthList(objList(params.get("authList")));
        b.setCustomAuthList(objList(params.get("customAuthList")));
        // Unlike the lists, these three values keep their old value when their key is absent.
        if (params.containsKey("showFormAuth")) {
            b.setShowFormAuth(params.get("showFormAuth"));
        }
        if (params.containsKey("comments")) {
            b.setComments(params.get("comments"));
        }
        if (params.containsKey("scanCodeInput")) {
            b.setScanCodeInput(params.get("scanCodeInput"));
        }
        b.setModifyTime(now);
        // The change lives on the session copy until this call stores it; an exception thrown
        // earlier leaves the stored copy unchanged.
        cap4FormDesignManager.saveEditingForm(fb);
        return String.valueOf(b.getId());
    }

    /**
     * The fields whose values a batch update may set: fields that are neither worked out
     * (calculated, serial numbers, relation fields) nor files or custom controls.
     */
    @Override
    public List<FormFieldBean> getBathUpdateFields(FormBean fb) throws BusinessException {
        // A null filter means every field of the form is considered.
        return getBathUpdateFields(fb, null);
    }

    /** As getBathUpdateFields(fb); with xformDateFields, only those of them. */
    @Override
    public List<FormFieldBean> getBathUpdateFields(FormBean fb, List<FormFieldBean> xformDateFields) throws BusinessException {
        Set<String> only = null;
        // Fields are matched by name, so xformDateFields only selects which of the form's own
        // field beans are returned.
        if (xformDateFields != null) {
            only = new HashSet<String>();
            for (FormFieldBean f : xformDateFields) {
                only.add(f.getName());
            }
        }
        List<FormFieldBean> list = new ArrayList<FormFieldBean>();
        for (FormFieldBean f : fb.getAllFieldBeans()) {
            // With a filter, fields outside it are skipped before the type checks.
            if (only != null && !only.contains(f.getName())) {
                continue;
            }
            // Also skips fields that have a non-empty form condition list. && binds tighter than
            // ||, so the last clause reads (list not null and not empty).
            if (f.isCalcField() || f.isSn() || f.isFormulaSn() || f.isRelationField() || f.isAttachment() || f.isCustomerCtrl()
                    || f.getFormConditionList() != null && !f.getFormConditionList().isEmpty()) {
                continue;
            }
            list.add(f);
        }
        return list;
    }

    /** Removes binds (params: formId, bindId, several comma separated) from the form in design. */
    @Override
    public String deleteBindAuth(Map<String, Object> params) {
        // Errors are returned and not thrown: "" means success, otherwise the BusinessException
        // message is returned after it is logged.
        try {
            FormBean fb = editing(ParamUtil.getLong(params, "formId"));
            String ids = ParamUtil.getString(params, "bindId");
            // A blank bindId removes nothing and does not save the form.
            if (Strings.isBlank(ids)) {
                return "";
            }
            Set<String> idSet = new HashSet<String>();
            // Ids are split on commas and trimmed, and the set drops duplicates, so "5, 5,6"
            // becomes {5, 6}.
            for (String id : ids.split(",")) {
                idSet.add(id.trim());
            }
            FormBindBean bind = bindOf(fb);
            // An entry matches by its map key or by its bean's id as text. Removing through the
            // iterator avoids a ConcurrentModificationException while the loop runs.
            for (Iterator<Map.Entry<String, FormBindAuthBean>> it = bind.getUnFlowTemplateMap().entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, FormBindAuthBean> e = it.next();
                if (idSet.contains(e.getKey()) || (e.getValue() != null && idSet.contains(String.valueOf(e.getValue().getId())))) {
                    it.remove();
                }
            }
            cap4FormDesignManager.saveEditingForm(fb);
            return "";
        } catch (BusinessException e) {
            LOGGER.error("删除应用绑定失败", e);
            return e.getMessage();
        }
    }

    /** The form code and the log fields (params: formId, formCode, logs comma separated). */
    @Override
    public void saveOrUpdateCodeAndLogs(Map<String, String> params) throws BusinessException {
        FormBean fb = editing(Long.valueOf(params.get("formId")));
        FormBindBean bind = bindOf(fb);
        // The code is changed only when the formCode key is present; a null value stores null and
        // a blank value is stored trimmed.
        if (params.containsKey("formCode")) {
            String code = params.get("formCode");
            if (Strings.isNotBlank(code)) {
                // The code must not belong to another cached form. The form's own code passes
                // because the ids are equal.
                FormBean other = cap4FormCacheManager.getFormByFormCode(code.trim());
                if (other != null && !other.getId().equals(fb.getId())) {
                    // Throws before anything is saved, so a rejected code leaves the log fields
                    // unchanged as well.
                    throw new BusinessException("表单编号“" + code + "”已被表单“" + other.getFormName() + "”使用！");
                }
            }
            bind.setFormCode(code == null ? null : code.trim());
        }
        // The log field list is always replaced. A missing or blank "logs" clears it, and "a, ,b"
        // gives [a, b].
        List<String> logs = new ArrayList<String>();
        String logStr = params.get("logs");
        if (Strings.isNotBlank(logStr)) {
            for (String l : logStr.split(",")) {
                if (Strings.isNotBlank(l)) {
                    logs.add(l.trim());
                }
            }
        }
        bind.setLogFieldList(logs);
        cap4FormDesignManager.saveEditingForm(fb);
    }

    // ------------------------------------------------------------------ flow templates

    private static CtpTemplate findTemplate(FormBean fb, String id) {
        // The lookup fails softly: no bind, no list or a blank id gives null.
        if (fb.getBind() == null || fb.getBind().getFlowTemplateList() == null || Strings.isBlank(id)) {
            return null;
        }
        for (CtpTemplate t : fb.getBind().getFlowTemplateList()) {
            // Ids are compared as text against the trimmed id, so " 42" finds template 42.
            if (String.valueOf(t.getId()).equals(id.trim())) {
                return t;
            }
        }
        return null;
    }

    /** The flow template (id) of the form in design: subject, number, category, title, cycle setting. */
    @Override
    public Map<String, Object> editFlowTemplate(String id, Long formId) throws BusinessException {
        FormBean fb = editing(formId);
        CtpTemplate t = findTemplate(fb, id);
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("formId", String.valueOf(fb.getId()));
        // An unknown or blank id returns only formId and an empty id, which callers can treat as a
        // new template.
        if (t == null) {
            m.put("id", "");
            return m;
        }
        m.put("id", String.valueOf(t.getId()));
        m.put("subject", t.getSubject());
        m.put("templeteNumber", t.getTempleteNumber());
        // A null category is sent as "" and not as null.
        m.put("categoryId", t.getCategoryId() == null ? "" : String.valueOf(t.getCategoryId()));
        m.put("colSubject", t.getColSubject());
        m.put("canCopy", t.getCanCopy());
        m.put("canSupervise", t.getCanSupervise());
        // The cycle setting is returned as stored, normally the map that saveOrUpdateFlowTemplate
        // built.
        m.put(CYCLE, t.getExtraAttr(CYCLE));
        return m;
    }

    /**
     * Saves a flow template on the form in design (params: formId, id (new when blank), subject,
     * templeteNumber, categoryId, colSubject, canCopy, canSupervise, and the cycle setting:
     * cycleState "1", cycleSender, cycleStartDate, cycleType day/week); file_area lists the
     * template's attachments (kept with it).
     */
    @Override
    public void saveOrUpdateFlowTemplate(Map<String, String> params, List<Map<String, String>> file_area) throws BusinessException {
        FormBean fb = editing(Long.valueOf(params.get("formId")));
        FormBindBean bind = bindOf(fb);
        // The list must exist before contains and add are called below.
        if (bind.getFlowTemplateList() == null) {
            bind.setFlowTemplateList(new ArrayList<CtpTemplate>());
        }
        CtpTemplate t = findTemplate(fb, params.get("id"));
        // New templates get their id right away with setIdIfNew, so checkSameCode below can leave
        // this template itself out of its check.
        if (t == null) {
            t = new CtpTemplate();
            t.setIdIfNew();
            t.setFormAppId(fb.getId());
            t.setMemberId(AppContext.currentUserId());
            t.setOrgAccountId(AppContext.currentAccountId());
            t.setSystem(true);
            t.setState(0);
            t.setBodyType("20");
            t.setType("template");
        }
        String number = params.get("templeteNumber");
        // The number check runs before the template is added, so a new template with a duplicate
        // number is dropped and nothing is saved.
        String msg = checkSameCode(number, String.valueOf(t.getId()), fb.getId());
        if (Strings.isNotBlank(msg)) {
            throw new BusinessException(msg);
        }
        // An existing template is already in the list, so it is not added twice.
        if (!bind.getFlowTemplateList().contains(t)) {
            bind.getFlowTemplateList().add(t);
        }
        t.setSubject(params.get("subject"));
        t.setTempleteNumber(number);
        // A blank categoryId keeps the old category.
        if (Strings.isNotBlank(params.get("categoryId"))) {
            t.setCategoryId(Long.valueOf(params.get("categoryId").trim()));
        }
        t.setColSubject(params.get("colSubject"));
        // Only "1" or "true" gives true; a missing or any other value sets false.
        t.setCanCopy("1".equals(params.get("canCopy")) || "true".equals(params.get("canCopy")));
        t.setCanSupervise("1".equals(params.get("canSupervise")) || "true".equals(params.get("canSupervise")));
        // The cycle map is rebuilt on every save. Keys absent from params are dropped, so a save
        // without cycleState turns the cycle off.
        Map<String, String> cycle = new HashMap<String, String>();
        for (String k : new String[] { "cycleState", "cycleSender", "cycleStartDate", "cycleType" }) {
            if (params.get(k) != null) {
                cycle.put(k, params.get(k));
            }
        }
        t.putExtraAttr(CYCLE, cycle);
        // A null file_area keeps the attachments the template already had.
        if (file_area != null) {
            t.putExtraAttr("fileArea", file_area);
        }
        cap4FormDesignManager.saveEditingForm(fb);
    }

    /**
     * Stores the form's flow templates: new ones saved, known ones updated, the form's stored
     * templates no longer in its bind deleted.
     */
    @Override
    public void saveTemplate2DB(FormBean fb) throws BusinessException {
        // With no bind or no list, current is empty, so the loop below deletes every template that
        // getCtpTemplates returns for the form.
        List<CtpTemplate> current = fb.getBind() == null || fb.getBind().getFlowTemplateList() == null ? new ArrayList<CtpTemplate>()
                : fb.getBind().getFlowTemplateList();
        Set<Long> keep = new HashSet<Long>();
        for (CtpTemplate t : current) {
            // The id is set before it is added to keep, so a template that is new here is not
            // deleted by the second loop.
            t.setIdIfNew();
            t.setFormAppId(fb.getId());
            keep.add(t.getId());
            // Save or update is decided by looking the id up in the template store.
            if (templateManager.getCtpTemplate(t.getId()) == null) {
                DBAgent.save(t);
            } else {
                templateManager.updateCtpTemplate(t);
            }
        }
        // Deletion runs after the saves: a stored template whose id is not in keep is deleted.
        for (CtpTemplate stored : templateManager.getCtpTemplates(fb.getId(), false)) {
            if (!keep.contains(stored.getId())) {
                templateManager.deleteCtpTemplate(stored.getId());
            }
        }
    }

    /** Removes flow templates (ids) from the form in design. */
    @Override
    public String delFlowTemplate(List<String> ids, Long formId) throws BusinessException {
        FormBean fb = editing(formId);
        // Nothing to remove still returns "", and in that case the form is not saved.
        if (ids == null || fb.getBind() == null || fb.getBind().getFlowTemplateList() == null) {
            return "";
        }
        for (Iterator<CtpTemplate> it = fb.getBind().getFlowTemplateList().iterator(); it.hasNext();) {
            // Ids are compared as text with no trimming, so " 42" does not match template 42.
            if (ids.contains(String.valueOf(it.next().getId()))) {
                it.remove();
            }
        }
        // Only the design copy changes; stored rows go when saveTemplate2DB runs for this form.
        cap4FormDesignManager.saveEditingForm(fb);
        return "";
    }

    /** "" when the flow template (bindId) of the form may be copied; else why not. */
    @Override
    public String validateWorkFlowCopy(String bindId, Long formId) throws BusinessException {
        FormBean fb = editing(formId);
        CtpTemplate t = findTemplate(fb, bindId);
        if (t == null) {
            return "流程模板不存在！";
        }
        // Only an explicit FALSE blocks a copy; a null canCopy allows it.
        if (Boolean.FALSE.equals(t.getCanCopy())) {
            return "流程模板“" + t.getSubject() + "”不允许复制！";
        }
        return "";
    }

    /** "" when no other bind or flow template of the form has the name; else the message. */
    @Override
    public String checkSameBindName(Long formId, String bingName, Long bindId) throws BusinessException {
        // A blank name is rejected before the form is loaded.
        if (Strings.isBlank(bingName)) {
            return "名称不能为空！";
        }
        FormBean fb = editing(formId);
        FormBindBean bind = bindOf(fb);
        for (FormBindAuthBean b : bind.getFormBindAuthList()) {
            // The given name is trimmed but the stored names are not. A null bindId makes any
            // equal name a clash, while a matching bindId skips that bind itself.
            if (bingName.trim().equals(b.getName()) && (bindId == null || !bindId.equals(b.getId()))) {
                return "名称“" + bingName + "”已存在！";
            }
        }
        if (bind.getFlowTemplateList() != null) {
            for (CtpTemplate t : bind.getFlowTemplateList()) {
                // Binds and flow templates share one name space, so a template subject also
                // clashes with a bind name.
                if (bingName.trim().equals(t.getSubject()) && (bindId == null || !bindId.equals(t.getId()))) {
                    return "名称“" + bingName + "”已存在！";
                }
            }
        }
        return "";
    }

    @Override
    public String checkSameCode(Map<String, Object> params) throws BusinessException {
        // Reads code, bindId and formId from the map and runs the check below.
        return checkSameCode(ParamUtil.getString(params, "code"), ParamUtil.getString(params, "bindId"), ParamUtil.getLong(params, "formId"));
    }

    /** "" when no other flow template (stored, or of the form in design) has the number; else the message. */
    @Override
    public String checkSameCode(String code, String bindId, Long formId) throws BusinessException {
        // A blank number is never a clash, so templates may be left without a number.
        if (Strings.isBlank(code)) {
            return "";
        }
        String c = code.trim();
        // The store is checked first. A stored template with this number clashes unless its id as
        // text equals bindId, so code " X01 " with stored id 7 passes for bindId "7" and fails for
        // "8".
        CtpTemplate stored = templateManager.getTempleteByTemplateNumber(c);
        if (stored != null && !String.valueOf(stored.getId()).equals(bindId)) {
            return "流程模板编号“" + c + "”已被使用！";
        }
        FormBean fb = editing(formId);
        if (fb.getBind() != null && fb.getBind().getFlowTemplateList() != null) {
            for (CtpTemplate t : fb.getBind().getFlowTemplateList()) {
                // Numbers on the design copy are compared untrimmed against the trimmed code.
                if (c.equals(t.getTempleteNumber()) && !String.valueOf(t.getId()).equals(bindId)) {
                    return "流程模板编号“" + c + "”已被使用！";
                }
            }
        }
        return "";
    }

    // ------------------------------------------------------------------ cycle flows

    /**
     * Schedules the cycle flow templates of the published form (cycle setting cycleState "1"):
     * from cycleStartDate (now when missing), daily or weekly (cycleType), as cycleSender.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void newFormBindQuartzJob(Long formId) throws BusinessException {
        // Old jobs are deleted first, so calling this again after a republish does not leave
        // duplicate jobs.
        delFormBindQuartzJob(formId);
        // The cached published form is used, not the design copy; an unknown form schedules
        // nothing, but the old jobs are already gone.
        FormBean fb = cap4FormCacheManager.getForm(formId);
        if (fb == null) {
            return;
        }
        for (CtpTemplate t : templateManager.getCtpTemplates(formId, true)) {
            CtpTemplate design = findTemplate(fb, String.valueOf(t.getId()));
            // The cycle setting on the cached form's bind template comes before the one on the
            // stored template; a setting that is not a map skips the template.
            Object cycleObj = design == null ? t.getExtraAttr(CYCLE) : design.getExtraAttr(CYCLE);
            if (!(cycleObj instanceof Map)) {
                continue;
            }
            Map<String, String> cycle = (Map<String, String>) cycleObj;
            // A job needs cycleState "1" and a non-blank sender.
            if (!"1".equals(cycle.get("cycleState")) || Strings.isBlank(cycle.get("cycleSender"))) {
                continue;
            }
            Date begin;
            try {
                // A blank start date means the job starts now; an unparseable date stops the whole
                // loop with an exception, and templates later in the list stay unscheduled.
                begin = Strings.isBlank(cycle.get("cycleStartDate")) ? new Date() : DateUtil.parse(cycle.get("cycleStartDate"));
            } catch (java.text.ParseException e) {
                throw new BusinessException("周期发起开始时间有误：" + cycle.get("cycleStartDate"), e);
            }
            // "week" gives 7×24×60×60×1000 = 604,800,000 ms. Any other value, including "day" or
            // none, gives 86,400,000 ms.
            long interval = "week".equals(cycle.get("cycleType")) ? 7L * 24 * 60 * 60 * 1000 : 24L * 60 * 60 * 1000;
            Map<String, String> p = new HashMap<String, String>();
            p.put("templateId", String.valueOf(t.getId()));
            p.put("formId", String.valueOf(formId));
            p.put("cycleSender", cycle.get("cycleSender"));
            // The job name is FORMBIND_JOBNAME plus the template id, the same name that
            // delFormBindQuartzJob deletes. p passes the template, form and sender to the bean's
            // job.
            QuartzHolder.newQuartzJob(CAP4FormBindQuartzJob.FORMBIND_GROUPNAME, CAP4FormBindQuartzJob.FORMBIND_JOBNAME + t.getId(), begin, null,
                    interval, -1, BIND_JOB_BEAN, p);
            LOGGER.info("周期发起流程加入调度：" + t.getSubject() + " " + begin);
        }
    }

    /** Removes the cycle flow schedules of the form's flow templates. */
    @Override
    public void delFormBindQuartzJob(Long formId) throws BusinessException {
        // Deletes by group and the per-template job name, so it reaches only jobs of templates
        // that getCtpTemplates still returns for the form.
        for (CtpTemplate t : templateManager.getCtpTemplates(formId, false)) {
            QuartzHolder.deleteQuartzJobByGroupAndJobName(CAP4FormBindQuartzJob.FORMBIND_GROUPNAME, CAP4FormBindQuartzJob.FORMBIND_JOBNAME + t.getId());
        }
    }

    /**
     * Sets the update rights of a bind of the published form (bindId) from a JSON list of
     * {name, value} (xformStr): appType 1 the update rights, otherwise the view rights; stored
     * with the form's definition, and the form reloaded.
     */
    @Override
    public boolean updateAuthBatch(String bindId, String xformStr, Integer appType) throws BusinessException {
        // Scans all cached forms and updates only the first one whose bind holds bindId.
        for (FormBean fb : cap4FormCacheManager.getFormList()) {
            if (fb == null || fb.getBind() == null) {
                continue;
            }
            FormBindAuthBean b = fb.getBind().getFormBindAuthBean(bindId);
            if (b == null) {
                continue;
            }
            // A blank xformStr gives an empty list and clears the chosen rights.
            List<SimpleObjectBean> list = objList(xformStr);
            // Only appType 1 sets update rights; null or any other value sets the view rights.
            if (appType != null && appType == 1) {
                b.setUpdateAuthList(list);
            } else {
                b.setAuthList(list);
            }
            b.setModifyTime(DateUtil.formatDateTime(new Date()));
            // Writes the definition built from the cached bean, then reloads the form with
            // initForm.
            cap4FormCacheManager.getCap4FormDefinitionDAO().update(fb.toFormDefinition());
            cap4FormCacheManager.initForm(fb.getId());
            return true;
        }
        return false;
    }

    /**
     * The archive folder's path as shown: the folder setting is "folderId|path" (the path as
     * chosen), the path given; a bare folder id has no path to show.
     */
    @Override
    public String getDocResFullPath(String s) throws BusinessException {
        // "12|/A/B" gives "/A/B", while "12" or "" gives "". Only the first '|' splits, so "1|a|b"
        // gives "a|b".
        if (Strings.isBlank(s)) {
            return "";
        }
        int i = s.indexOf('|');
        return i >= 0 ? s.substring(i + 1) : "";
    }

    /**
     * The flow title of a record: the title setting (collSubject, "{display}" for field values)
     * filled with the record's values; flag (a forward) keeps the setting's plain text.
     */
    @Override
    public String getCollSubjuet(Long formId, String bindId, Long masterId, boolean flag) throws BusinessException {
        // Here bindId holds the title setting and not an id; a blank one gives "".
        if (Strings.isBlank(bindId)) {
            return "";
        }
        FormBean fb = cap4FormCacheManager.getForm(formId);
        // With no form or no record id, the setting is returned unfilled.
        if (fb == null || masterId == null) {
            return bindId;
        }
        // The form manager is looked up by bean name on each call.
        com.rentedex.cap4.form.service.CAP4FormManager formManager = (com.rentedex.cap4.form.service.CAP4FormManager) AppContext.getBean("cap4FormManager");
        FormDataMasterBean master;
        try {
            // The record in the session comes before the stored one.
            master = formManager.getSessioMasterDataBean(masterId);
            if (master == null) {
                master = formManager.findDataById(masterId, fb, null);
            }
        } catch (java.sql.SQLException e) {
            throw new BusinessException("读取表单数据失败：" + masterId, e);
        }
        if (master == null) {
            return bindId;
        }
        // The row values are copied into a new map before getReplaceMsg reads them.
        Map<String, Object> values = new HashMap<String, Object>(master.getRowData());
        // flag is passed negated.
        return cap4FormDataManager.getReplaceMsg(bindId, fb, values, !flag);
    }

    @Override
    public FormBindAuthBean getFormBindAuthBeanById(Long formId, String bindId) throws BusinessException {
        // The designer's copy comes first, and the published form is the fallback, so while the
        // form is being designed its unsaved binds are seen.
        FormBean fb = cap4FormDesignManager.getEditingForm(false, formId);
        if (fb == null) {
            fb = cap4FormCacheManager.getForm(formId);
        }
        return fb == null || fb.getBind() == null ? null : fb.getBind().getFormBindAuthBean(bindId);
    }

    /** The name of the bind or flow template (bindId) of any published form; "" when none. */
    @Override
    public String getBindAuthName(String bindId) throws BusinessException {
        // The first cached form that knows the id wins, and within each form unflow binds are
        // checked before flow templates.
        for (FormBean fb : cap4FormCacheManager.getFormList()) {
            if (fb == null || fb.getBind() == null) {
                continue;
            }
            FormBindAuthBean b = fb.getBind().getFormBindAuthBean(bindId);
            if (b != null) {
                return b.getName();
            }
            CtpTemplate t = findTemplate(fb, bindId);
            if (t != null) {
                return t.getSubject();
            }
        }
        return "";
    }

    /**
     * After the form's fields or tables changed in design: the binds drop the fields and tables
     * that are gone (fieldList: deleted tables, bindList: deleted fields).
     */
    @Override
    public void mergeBindInfo4Design(FormBean fb, List<String> fieldList, List<String> bindList) {
        // Without a bind there is nothing to prune.
        if (fb.getBind() == null) {
            return;
        }
        // Null lists mean nothing is gone of that kind.
        Set<String> goneTables = fieldList == null ? new HashSet<String>() : new HashSet<String>(fieldList);
        Set<String> goneFields = bindList == null ? new HashSet<String>() : new HashSet<String>(bindList);
        for (FormBindAuthBean b : fb.getBind().getFormBindAuthList()) {
            // Prunes the show, search, order and update lists; authList and customAuthList are
            // left as they are.
            for (List<SimpleObjectBean> list : new ArrayList<List<SimpleObjectBean>>(java.util.Arrays.asList(b.getShowFieldList(), b.getSearchFieldList(),
                    b.getOrderByList(), b.getUpdateAuthList()))) {
                if (list == null) {
                    continue;
                }
                for (Iterator<SimpleObjectBean> it = list.iterator(); it.hasNext();) {
                    SimpleObjectBean s = it.next();
                    String n = s == null ? null : s.getName();
                    if (n == null) {
                        continue;
                    }
                    // "tbl.sub.f1" gives table "tbl" and field "f1", while "f1" has no table and
                    // is matched only as a field.
                    String table = n.contains(".") ? n.substring(0, n.indexOf('.')) : null;
                    String field = n.contains(".") ? n.substring(n.lastIndexOf('.') + 1) : n;
                    if (goneFields.contains(field) || (table != null && goneTables.contains(table))) {
                        it.remove();
                    }
                }
            }
        }
        // Log fields are checked only against deleted fields, not deleted tables.
        if (fb.getBind().getLogFieldList() != null) {
            for (Iterator<String> it = fb.getBind().getLogFieldList().iterator(); it.hasNext();) {
                String n = it.next();
                String field = n.contains(".") ? n.substring(n.lastIndexOf('.') + 1) : n;
                if (goneFields.contains(field)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * These setters supply the collaborators. No method checks them for null, so each must be set
     * before its first use.
     */
    public void setCap4FormDesignManager(CAP4FormDesignManager cap4FormDesignManager) {
        this.cap4FormDesignManager = cap4FormDesignManager;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    public void setCap4FormDataManager(CAP4FormDataManager cap4FormDataManager) {
        this.cap4FormDataManager = cap4FormDataManager;
    }

    public void setTemplateManager(TemplateManager templateManager) {
        this.templateManager = templateManager;
    }
}
