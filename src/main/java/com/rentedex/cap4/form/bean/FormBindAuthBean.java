/*
 * Describes one app binding of a form: its shown, search and sort fields, its authority entries
 * with their rights, custom buttons and their display order, a filter formula, and the
 * organisation grants that decide who may use it. checkRight expands a member into all of its
 * organisation ids through the orgManager bean and matches them against moduleAuthList.
 * getAllBtnListByBtnOrder merges authList, customBtnList and btnShowOrderList into flat string
 * maps for display, and getSortStr turns orderByList into an ORDER BY clause. The owning
 * FormBindBean and the formula bean are transient and kept out of JSON; importInfoAfterBizImport
 * rebuilds the formula for an imported form.
 */
package com.rentedex.cap4.form.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.po.FormModuleAuth;
import com.rentedex.ctp.organization.manager.OrgManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class FormBindAuthBean implements Serializable {

    private static final long serialVersionUID = -5290776210393616871L;

    private static final Log LOGGER = CtpLogFactory.getLog(FormBindAuthBean.class);


    /**
     * Built-in authorities: key is the lower-case name used in authority entries and text the
     * upper-case form; declaration order gives the default sort, ADD 0 through UPDATE 11.
     */
    public static enum AuthName {
        ADD("add", "ADD"),
        ALLOWDELETE("allowdelete", "ALLOWDELETE"),
        ALLOWEXPORT("allowexport", "ALLOWEXPORT"),
        ALLOWIMPORT("allowimport", "ALLOWIMPORT"),
        ALLOWLOCK("allowlock", "ALLOWLOCK"),
        ALLOWLOG("allowlog", "ALLOWLOG"),
        ALLOWPRINT("allowprint", "ALLOWPRINT"),
        ALLOWUNLOCK("allowunlock", "ALLOWUNLOCK"),
        BATHFRESH("bathfresh", "BATHFRESH"),
        BATHUPDATE("bathupdate", "BATHUPDATE"),
        BROWSE("browse", "BROWSE"),
        UPDATE("update", "UPDATE");

        private String key;
        private String text;

        private AuthName(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        /** The default position of the authority's button (declaration order). */
        public Integer getSort() {
            return Integer.valueOf(ordinal());
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static AuthName getEnumByKey(String key) {
            // Linear scan over the constants; because each key is a non-null literal, a null
            // argument matches nothing and yields null rather than an exception.
            for (AuthName t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * Where a button shows; the keys are the property names inside a button's position JSON, as
     * defaultPosition builds it.
     */
    public static enum ShowPosition {
        DataRow("dataRow", "DataRow"),
        ToolBar("toolBar", "ToolBar");

        private String key;
        private String text;

        private ShowPosition(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static ShowPosition getEnumByKey(String key) {
            for (ShowPosition t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    private String name;
    private Long id;
    /**
     * All lists start empty so the methods below can iterate a new bean; the setters must not be
     * given null, since those loops have no null check.
     */
    private List<SimpleObjectBean> showFieldList = new ArrayList<SimpleObjectBean>();
    private List<SimpleObjectBean> searchFieldList = new ArrayList<SimpleObjectBean>();
    private List<SimpleObjectBean> updateAuthList = new ArrayList<SimpleObjectBean>();
    /**
     * Organisation grants read by checkRight; it has no setter and is left out of fastjson output,
     * so callers fill it through the list the getter returns.
     */
    private List<FormModuleAuth> moduleAuthList = new ArrayList<FormModuleAuth>();
    private List<SimpleObjectBean> orderByList = new ArrayList<SimpleObjectBean>();
    /**
     * Transient and excluded from fastjson in both directions, so neither Java serialization nor
     * JSON carries it; getFormFormula exposes only its id.
     */
    private transient FormFormulaBean formFormulaBean;
    private List<SimpleObjectBean> authList = new ArrayList<SimpleObjectBean>();
    private Long creator;
    private String createTime;
    private String modifyTime;
    private List<SimpleObjectBean> customAuthList = new ArrayList<SimpleObjectBean>();
    /**
     * Button order by name; when empty, authList's own order is used. Entries may name an
     * authority or a custom button id and may carry a "position" ext attribute that overrides the
     * authority's.
     */
    private List<SimpleObjectBean> btnShowOrderList = new ArrayList<SimpleObjectBean>();
    /**
     * Custom buttons as raw maps; the keys read here are id, name, position, pcInjectionInfo and
     * mbInjectionInfo, each converted with String.valueOf.
     */
    private List<Map<String,Object>> customBtnList = new ArrayList<Map<String,Object>>();
    private String showFormAuth;
    private String[] authStr;
    /**
     * Owner link set by FormBindBean.addFormBindAuthBean; transient and kept out of JSON, so it
     * has to be set again after either kind of deserialization.
     */
    private transient FormBindBean formBindBean;
    private String scanCodeInput;
    private String comments;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<SimpleObjectBean> getShowFieldList() {
        return showFieldList;
    }

    public void setShowFieldList(List<SimpleObjectBean> showFieldList) {
        this.showFieldList = showFieldList;
    }

    public List<SimpleObjectBean> getSearchFieldList() {
        return searchFieldList;
    }

    public void setSearchFieldList(List<SimpleObjectBean> searchFieldList) {
        this.searchFieldList = searchFieldList;
    }

    public List<SimpleObjectBean> getUpdateAuthList() {
        return updateAuthList;
    }

    public void setUpdateAuthList(List<SimpleObjectBean> updateAuthList) {
        this.updateAuthList = updateAuthList;
    }

    @JSONField(serialize = false)
    public List<FormModuleAuth> getModuleAuthList() {
        return moduleAuthList;
    }

    public List<SimpleObjectBean> getOrderByList() {
        return orderByList;
    }

    public void setOrderByList(List<SimpleObjectBean> orderByList) {
        this.orderByList = orderByList;
    }

    @JSONField(serialize = false)
    public FormFormulaBean getFormFormulaBean() {
        return formFormulaBean;
    }

    @JSONField(deserialize = false)
    public void setFormFormulaBean(FormFormulaBean formFormulaBean) {
        this.formFormulaBean = formFormulaBean;
    }

    public List<SimpleObjectBean> getAuthList() {
        return authList;
    }

    public void setAuthList(List<SimpleObjectBean> authList) {
        this.authList = authList;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public List<SimpleObjectBean> getCustomAuthList() {
        return customAuthList;
    }

    public void setCustomAuthList(List<SimpleObjectBean> customAuthList) {
        this.customAuthList = customAuthList;
    }

    public List<SimpleObjectBean> getBtnShowOrderList() {
        return btnShowOrderList;
    }

    public void setBtnShowOrderList(List<SimpleObjectBean> btnShowOrderList) {
        this.btnShowOrderList = btnShowOrderList;
    }

    public List<Map<String,Object>> getCustomBtnList() {
        return customBtnList;
    }

    public void setCustomBtnList(List<Map<String,Object>> customBtnList) {
        this.customBtnList = customBtnList;
    }

    public String getShowFormAuth() {
        return showFormAuth;
    }

    public void setShowFormAuth(String showFormAuth) {
        this.showFormAuth = showFormAuth;
    }

    public String[] getAuthStr() {
        return authStr;
    }

    public void setAuthStr(String[] authStr) {
        this.authStr = authStr;
    }

    @JSONField(serialize = false)
    public FormBindBean getFormBindBean() {
        return formBindBean;
    }

    @JSONField(deserialize = false)
    public void setFormBindBean(FormBindBean formBindBean) {
        this.formBindBean = formBindBean;
    }

    public String getScanCodeInput() {
        return scanCodeInput;
    }

    public void setScanCodeInput(String scanCodeInput) {
        this.scanCodeInput = scanCodeInput;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * Id of the form the binding belongs to; importInfoAfterBizImport overwrites it with the
     * imported form's id.
     */
    private Long formId;

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    /** The binding's filter formula as stored: {"value": formula id} (empty without one). */
    public Map<String, String> getFormFormula() {
        // A map is returned even without a formula, so callers get {} rather than null; a formula
        // with id 123 gives {"value": "123"}.
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (formFormulaBean != null && formFormulaBean.getId() != null) {
            m.put("value", String.valueOf(formFormulaBean.getId()));
        }
        return m;
    }

    /** The authority entry (browse, add, update …) with the given name, or null. */
    public SimpleObjectBean getAuthObjByName(String name) {
        for (SimpleObjectBean s : authList) {
            // Names match case-sensitively; a null name finds nothing, and with duplicate names
            // the first entry in authList wins.
            if (name != null && name.equals(s.getName())) {
                return s;
            }
        }
        return null;
    }

    /** The rights (value) of the authority entry with the given name, or null. */
    public String getAuthByName(String name) {
        SimpleObjectBean s = getAuthObjByName(name);
        return s == null ? null : s.getValue();
    }

    /** Whether the member may use the binding: a member, or one of its departments, posts … is authorised. */
    public boolean checkRight(Long memberId) throws BusinessException {
        // A null member is refused before the bean lookup; otherwise the member id joins the ids
        // orgManager reports for it, and with no orgManager bean only the member id itself is
        // checked.
        if (memberId == null) {
            return false;
        }
        try {
            OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
            List<Long> orgIds = orgManager == null ? new ArrayList<Long>() : orgManager.getAllUserDomainIDs(memberId);
            // Copied into a new list so that appending memberId does not change the list returned
            // by orgManager.
            List<Long> ids = new ArrayList<Long>(orgIds);
            ids.add(memberId);
            return checkRight(ids);
        } catch (BusinessException e) {
            // A lookup failure is logged with the binding id and answered with false, so the
            // caller sees no exception from it.
            LOGGER.error("校验应用绑定权限失败：" + id, e);
            return false;
        }
    }

    /** Whether any of the organisation ids is authorised for the binding. */
    public boolean checkRight(List<Long> orgIds) {
        if (orgIds == null) {
            return false;
        }
        // One grant whose orgId is in the list is enough; grants with a null orgId are skipped,
        // and an empty moduleAuthList admits nobody.
        for (FormModuleAuth auth : moduleAuthList) {
            if (auth.getOrgId() != null && orgIds.contains(auth.getOrgId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The binding's buttons in their display order: each as name, display, value, phoneValue,
     * position (JSON of where it shows) and, for custom buttons, isCustomBtn and injection infos.
     */
    public List<Map<String, String>> getAllBtnListByBtnOrder(Enums.ViewType viewType, ShowPosition position) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        // Without a saved order, authList itself gives the order, so every entry resolves to an
        // authority and custom buttons do not appear.
        List<SimpleObjectBean> order = btnShowOrderList.isEmpty() ? authList : btnShowOrderList;
        for (SimpleObjectBean o : order) {
            SimpleObjectBean auth = getAuthObjByName(o.getName());
            Map<String, Object> custom = getCustomBtnInfoById(o.getName());
            Map<String, String> btn = new LinkedHashMap<String, String>();
            // An authority entry wins over a custom button with the same name; a name matching
            // neither, including null, is skipped.
            if (auth != null) {
                btn.put("name", auth.getName());
                btn.put("display", auth.getDisplay());
                btn.put("value", auth.getValue());
                btn.put("phoneValue", auth.getPhoneValue());
                // The order entry's own position wins over the authority's; when both are missing,
                // the toolbar-only default is used.
                String pos = o.getExtAttr("position") != null ? o.getExtAttr("position") : auth.getExtAttr("position");
                btn.put("position", pos == null ? defaultPosition() : pos);
                // isCustomBtn is the empty string for built-in authorities and "true" for custom
                // buttons, so callers test it as a string.
                btn.put("isCustomBtn", "");
            } else if (custom != null) {
                btn.put("name", String.valueOf(custom.get("id")));
                btn.put("display", custom.get("name") == null ? null : String.valueOf(custom.get("name")));
                // Custom buttons are enabled on both PC and phone: value and phoneValue are fixed
                // to "true".
                btn.put("value", "true");
                btn.put("phoneValue", "true");
                Object pos = custom.get("position");
                btn.put("position", pos == null ? defaultPosition() : String.valueOf(pos));
                btn.put("isCustomBtn", "true");
                btn.put("pcInjectionInfo", custom.get("pcInjectionInfo") == null ? null : String.valueOf(custom.get("pcInjectionInfo")));
                btn.put("mbInjectionInfo", custom.get("mbInjectionInfo") == null ? null : String.valueOf(custom.get("mbInjectionInfo")));
            } else {
                continue;
            }
            list.add(btn);
        }
        return list;
    }

    private static String defaultPosition() {
        // Produces {"toolBar":"true","dataRow":"false"}, i.e. shown on the toolbar only.
        return "{\"" + ShowPosition.ToolBar.getKey() + "\":\"true\",\"" + ShowPosition.DataRow.getKey() + "\":\"false\"}";
    }

    /** The custom button with the given id, or null. */
    public Map<String, Object> getCustomBtnInfoById(String btnId) {
        if (btnId == null) {
            return null;
        }
        for (Map<String, Object> b : customBtnList) {
            // Ids compare as strings, so a map whose id is the number 5 matches the argument "5".
            if (btnId.equals(String.valueOf(b.get("id")))) {
                return b;
            }
        }
        return null;
    }

    /**
     * The ORDER BY of the binding's sort fields ("table.field asc, …"; {@code withOrderBy} adds the
     * keyword); empty when it has none.
     */
    public String getSortStr(String masterTableName, boolean withOrderBy) {
        StringBuilder sb = new StringBuilder();
        for (SimpleObjectBean o : orderByList) {
            String field = o.getName();
            // Blank names are skipped before the separator is written, so no stray comma appears.
            if (field == null || field.trim().isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // Unqualified names get the master table prefix; names that already contain a dot, or
            // a null masterTableName, leave the name unchanged.
            if (!field.contains(".") && masterTableName != null) {
                field = masterTableName + "." + field;
            }
            SimpleObjectBean.OrderByValue dir = SimpleObjectBean.OrderByValue.getEnumByKey(o.getValue());
            // An unknown or missing direction falls back to Asc. Example: with master t1 and sort
            // names a and t2.b, where only a has a recognised direction, the result is "t1.a "
            // plus a's direction key, then ", t2.b " plus the Asc key.
            sb.append(field).append(' ').append(dir == null ? SimpleObjectBean.OrderByValue.Asc.getKey() : dir.getKey());
        }
        // The keyword is added only when at least one sort field was written, so an empty list
        // gives "" even with withOrderBy; the keyword begins with a space so it can follow other
        // SQL text directly.
        if (sb.length() > 0 && withOrderBy) {
            sb.insert(0, " order by ");
        }
        return sb.toString();
    }

    /** After a business import: the binding's filter formula is bound to the imported form. */
    public void importInfoAfterBizImport(FormBean formBean, BusinessDataBean businessDataBean) {
        // Without a formula or its display text, nothing is rebuilt and only formId changes.
        if (formFormulaBean != null && formFormulaBean.getFormulaForDisplay() != null) {
            // A new formula bound to the imported form is parsed from the old display text, and
            // its id is mapped from the old id through the import's old-to-new id table.
            FormFormulaBean f = new FormFormulaBean(formBean);
            f.loadFromFormula(formFormulaBean.getFormulaForDisplay());
            f.setId(businessDataBean.getNewIdByOldId(formFormulaBean.getId()));
            this.formFormulaBean = f;
        }
        this.formId = formBean.getId();
    }
}
